/*
 * On a dialog click, reads the stored install token and the trimmed typed text. Only when both are
 * present does it launch a TunnelCoroutine in the activity's scope with the token, the kind and
 * the text.
 */
package ai.zalvara.tunnel;

import android.content.DialogInterface;
import android.widget.EditText;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.text.StringsKt;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;

// Listener (click handler for a dialog that uses an EditText)
public final class SubmitDialogListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final EditText input;
    /**
     * Passed unchanged to TunnelCoroutine; this listener never branches on it.
     */
    public final int kind;

    public SubmitDialogListener(MainActivity activity, EditText input, int kind) {
        this.activity = activity;
        this.input = input;
        this.kind = kind;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialog, int which) {
        int[] retryDelays = MainActivity.RETRY_DELAYS_MS;
        String t = AccountStore.loadInstallToken(this.activity);
        String name = StringsKt.trim((CharSequence) this.input.getText().toString()).toString();
        // A missing token or empty trimmed text makes the click do nothing, with no message shown.
        if (t != null && name.length() > 0) {
            BuildersKt.launch(this.activity.scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new TunnelCoroutine(t, this.kind, name));
        }
    }
}

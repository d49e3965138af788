/*
 * Handles the button click of a text-entry dialog, choosing one of three actions by mode. Modes 0
 * and any value other than 1 trim the typed text. When that text is non-empty they show a checking
 * dialog and launch a coroutine in the activity's scope, which calls pairSubmit or pairTvSubmit
 * with the stored code, the text and that dialog. Mode 1 passes the trimmed text to
 * AppUtils.applyDialogInput without any emptiness check.
 */
package ai.zalvara.tunnel;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineStart;

// Listeners (click handler for a dialog that uses an EditText)
public final class CodeDialogListener implements DialogInterface.OnClickListener {
    /**
     * Selects the branch in onClick: 0 calls pairSubmit, 1 calls applyDialogInput, and every other
     * value calls pairTvSubmit.
     */
    public final int mode;
    public final MainActivity activity;
    /**
     * Value fixed when the listener is built and passed unchanged to each action alongside the
     * typed text; it is not read from the input field.
     */
    public final String code;
    public final EditText input;

    public CodeDialogListener(MainActivity activity, String code, EditText input, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.code = code;
        this.input = input;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.mode) {
            case 0:
                // Trimming means input made only of spaces counts as empty, so such a click
                // launches nothing and shows no dialog.
                String name = StringsKt.trim((CharSequence) this.input.getText().toString()).toString();
                Intrinsics.checkNotNullParameter(name, "code");
                if (name.length() != 0) {
                    MainActivity mainActivity = this.activity;
                    // The checking dialog is shown on the click thread before the coroutine
                    // starts, so it is already visible while the submit runs; its reference is
                    // passed into the submit call.
                    AlertDialog checking = mainActivity.showCheckingDialog();
                    CoroutineScope coroutineScope = mainActivity.scope;
                    Function2<CoroutineScope, Continuation<? super Unit>, Object> coroutine = (s, c) -> RedeemPairSubmitKt.pairSubmit(mainActivity, this.code, name, checking, c);
                    // launch returns at once with DEFAULT start, so onClick never waits for the
                    // submit to finish.
                    BuildersKt.launch(coroutineScope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, coroutine);
                    break;
                } else {
                    break;
                }
            case 1:
                String name2 = StringsKt.trim((CharSequence) this.input.getText().toString()).toString();
                // Unlike the other two branches, an empty string reaches applyDialogInput here.
                AppUtils.applyDialogInput(this.activity, this.code, name2);
                break;
            // Covers mode 2 and any other value, so an unexpected mode falls through to the TV
            // submit path.
            default:
                String name3 = StringsKt.trim((CharSequence) this.input.getText().toString()).toString();
                Intrinsics.checkNotNullParameter(name3, "code");
                if (name3.length() != 0) {
                    MainActivity mainActivity2 = this.activity;
                    AlertDialog checking2 = mainActivity2.showCheckingDialog();
                    CoroutineScope coroutineScope2 = mainActivity2.scope;
                    Function2<CoroutineScope, Continuation<? super Unit>, Object> coroutine2 = (s, c) -> RedeemPairSubmitKt.pairTvSubmit(mainActivity2, this.code, name3, checking2, c);
                    BuildersKt.launch(coroutineScope2, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, coroutine2);
                    break;
                } else {
                    break;
                }
        }
    }
}

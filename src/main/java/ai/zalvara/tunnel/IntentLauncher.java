/*
 * Starts a stored intent from MainActivity when a dialog button is clicked, and ignores any
 * failure to launch it.
 */
package ai.zalvara.tunnel;

import android.content.DialogInterface;
import android.content.Intent;

public final class IntentLauncher implements DialogInterface.OnClickListener {
    public final int kind;
    public final MainActivity activity;
    public final Intent intent;

    public IntentLauncher(kotlinx.coroutines.CoroutineScope scope, MainActivity mainActivity, Intent intent, int i) {
        this.kind = i;
        this.activity = mainActivity;
        this.intent = intent;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        // Both branches run the same code, so kind does not change what a click does.
        switch (this.kind) {
            case 0:
                MainActivity mainActivity = this.activity;
                Intent intent = this.intent;
                // A throwable from startActivity, such as no activity matching the intent, is
                // wrapped by createFailure and dropped, so the click handler never propagates it.
                try {
                    mainActivity.startActivity(intent);
                } catch (Throwable e) {
                    kotlin.ResultKt.createFailure(e);
                }
                return;
            default:
                MainActivity mainActivity2 = this.activity;
                Intent intent2 = this.intent;
                try {
                    mainActivity2.startActivity(intent2);
                } catch (Throwable e) {
                    kotlin.ResultKt.createFailure(e);
                }
                return;
        }
    }
}

/*
 * Handles the submit button of a dialog. It trims the input, ignores empty text, and otherwise
 * disables the button and launches RedeemPairSubmitKt.supportSubmit in the activity's coroutine
 * scope with the text, target, button and dialog.
 */
package ai.zalvara.tunnel;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.text.StringsKt;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;

public final class SubmitClickListener implements View.OnClickListener {
    public final AlertDialog dialog;
    public final EditText input;

    public SubmitClickListener(EditText editText, Button button, MainActivity mainActivity, AlertDialog alertDialog, String str) {
        this.input = editText;
        this.button = button;
        this.activity = mainActivity;
        this.dialog = alertDialog;
        this.target = str;
    }

    public final Button button;
    public final MainActivity activity;
    public final String target;

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        String string = StringsKt.trim(this.input.getText().toString()).toString();
        // Whitespace-only input trims to empty and is ignored, and the button stays enabled.
        if (string.length() == 0) {
            return;
        }
        // Disabled before the launch, so further taps cannot start a second submission; the button
        // is passed on to supportSubmit.
        this.button.setEnabled(false);
        MainActivity mainActivity = this.activity;
        // An empty context and default start run the block on the scope's own dispatcher,
        // scheduled right away.
        BuildersKt.launch(mainActivity.scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (s, c) -> RedeemPairSubmitKt.supportSubmit(mainActivity, this.button, string, this.target, this.dialog, c));
    }
}

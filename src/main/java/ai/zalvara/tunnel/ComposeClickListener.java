package ai.zalvara.tunnel;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import kotlin.text.StringsKt;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;

/** Submits the entered code in the background and disables the button meanwhile. */
public final class ComposeClickListener implements View.OnClickListener {
    public final EditText input;
    public final Button sendButton;
    public final MainActivity activity;
    public final TextView outputView;
    public final LinearLayout container;
    public final float scale;

    public ComposeClickListener(EditText input, Button sendButton, MainActivity activity, TextView outputView,
            LinearLayout container, float scale) {
        this.input = input;
        this.sendButton = sendButton;
        this.activity = activity;
        this.outputView = outputView;
        this.container = container;
        this.scale = scale;
    }

    @Override
    public final void onClick(View view) {
        // The text goes through StringsKt.trim before the empty check. An empty result ignores the
        // click and leaves the button enabled.
        String code = StringsKt.trim(input.getText().toString()).toString();
        if (code.length() == 0) {
            return;
        }
        // Disabled before the launch so repeated taps cannot start a second submission. The
        // coroutine receives the button, and this listener never re-enables it.
        sendButton.setEnabled(false);
        BuildersKt.launch(activity.scope, Dispatchers.getIO(), CoroutineStart.DEFAULT,
                new ComposeSubmitCoroutine(scale, activity, sendButton, input, container, outputView, null, code));
    }
}

/*
 * Forwards every editor action on a text field to the activity's redeemCode, whatever the action
 * id or key event.
 */
package ai.zalvara.tunnel;

import android.view.KeyEvent;
import android.widget.TextView;

public final class EditorActionHandler implements TextView.OnEditorActionListener {
    public final MainActivity activity;

    public EditorActionHandler(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        activity.redeemCode();
        // Returning true marks the action as consumed.
        return true;
    }
}

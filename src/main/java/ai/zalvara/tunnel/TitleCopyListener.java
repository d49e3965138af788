/*
 * On long press, copies the debug rows text and the debug error text, joined by a newline, to the
 * clipboard, passing the app_name string resource as the first argument.
 */
package ai.zalvara.tunnel;

import ai.zalvara.vseti.R;
import android.view.View;

/** Long-press copies the debug rows and the debug error text. */
public final class TitleCopyListener implements View.OnLongClickListener {
    public final MainActivity activity;

    public TitleCopyListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final boolean onLongClick(View view) {
        int[] delays = MainActivity.RETRY_DELAYS_MS;
        this.activity.copyToClipboard(R.string.app_name, this.activity.getDebugRows().getText() + "\n" + this.activity.getDebugError().getText());
        // Returning true consumes the long press, so no click follows.
        return true;
    }
}

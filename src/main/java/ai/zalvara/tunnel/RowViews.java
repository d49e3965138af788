/*
 * Holds a row layout together with its title view; it has no equals or hashCode, so instances
 * compare by identity.
 */
package ai.zalvara.tunnel;

import android.widget.LinearLayout;
import android.widget.TextView;

public final class RowViews {
    public final LinearLayout row;
    public final TextView title;

    public RowViews(LinearLayout row, TextView title) {
        this.row = row;
        this.title = title;
    }
}

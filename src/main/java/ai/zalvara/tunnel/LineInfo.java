package ai.zalvara.tunnel;

import android.content.res.TypedArray;
import android.graphics.Color;

/**
 * The TV footnote under the dial: a {@link Timer} with the online time, or one of the
 * {@link LineKind} lines. Also holds the two TV screen rules refreshUi and onCreate use.
 */
public abstract class LineInfo {
    /** How long a start may go without a link before another route is offered; the TV's wait budget. */
    public static final long OFFER_AFTER_MS = 12_000L;

    LineInfo() {
    }

    /** The theme's window background, behind the dial and the cards. */
    public static int screenBackgroundColor(TvActivity activity) {
        TypedArray a = activity.getTheme().obtainStyledAttributes(new int[]{android.R.attr.colorBackground});
        try {
            return a.getColor(0, Color.BLACK);
        } finally {
            a.recycle();
        }
    }

    /**
     * Whether the "try another route" button shows. All times are elapsedRealtime millis. It stays
     * while a try is under way (timedOut); with the tunnel neither running nor connecting there is
     * nothing to retry. Otherwise it shows once the later of the start and the last manual reconnect
     * is OFFER_AFTER_MS old, or at once when a running tunnel has no known start.
     */
    public static boolean shouldOfferReconnect(long now, boolean running, boolean timedOut, Long connectingSince, Long startElapsed) {
        if (timedOut) return true;
        if (!running && connectingSince == null) return false;
        Long since = connectingSince;
        if (startElapsed != null && (since == null || startElapsed > since)) since = startElapsed;
        return since == null || now - since >= OFFER_AFTER_MS;
    }
}

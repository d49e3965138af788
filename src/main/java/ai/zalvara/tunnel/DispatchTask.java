/*
 * A Runnable whose kind picks a self-reposting loop: 0 blinks a HelpOverlayView icon while its
 * visible flag holds, and 1 refreshes a TvActivity and reposts itself on that activity's handler;
 * any other kind does nothing.
 */
package ai.zalvara.tunnel;

import android.view.View;

public final class DispatchTask implements Runnable {
    public final int kind;
    public final Object target;

    public DispatchTask(int i, Object obj) {
        this.kind = i;
        this.target = obj;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                HelpOverlayView view = (HelpOverlayView) this.target;
                View indicator = view.icon;
                boolean z = view.visible;

                if (z) {
                    // Fades between alpha 0 and 1 over 600 ms, then reposts after 2600 ms. Once
                    // visible is false nothing is reposted and the loop ends.
                    indicator.animate().alpha(indicator.getAlpha() > 0.5F ? 0.0F : 1.0F).setDuration(600).start();
                    view.postDelayed(this, 600 * 4 + 200);
                    break;
                }
                break;
            case 1:
                TvActivity activity = (TvActivity) this.target;
                activity.refreshUi();
                // Reposting every pollDelayMs keeps refreshUi running until this runnable is
                // removed from the handler; the delay is read on each pass, so a changed
                // pollDelayMs takes effect from the next post.
                activity.handler.postDelayed(this, activity.pollDelayMs);
                return;
        }
    }
}

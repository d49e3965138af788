/*
 * Runnable that, when run, calls waitForConnection on the held TvActivity with its stored token
 * and true.
 */
package ai.zalvara.tunnel;

public final class ActivityRunnable implements Runnable {
    public final TvActivity activity;
    public final long token;


    public ActivityRunnable(TvActivity activity, long token) {
        this.activity = activity;
        this.token = token;
    }
    @Override
    public final void run() {
        activity.waitForConnection(token, true);
    }
}

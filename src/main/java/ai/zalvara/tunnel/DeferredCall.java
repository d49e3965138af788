/*
 * Runnable that defers one call: it keeps an activity, a delay and a force flag, and run passes
 * both values to activity.waitForConnection.
 */
package ai.zalvara.tunnel;

public final class DeferredCall implements Runnable {
    public final TvActivity activity;
    public final long delay;
    public final boolean force;

    public DeferredCall(TvActivity activity, long delay, boolean force) {
        this.activity = activity;
        this.delay = delay;
        this.force = force;
    }

    @Override
    public final void run() {
        activity.waitForConnection(delay, force);
    }
}

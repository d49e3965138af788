/*
 * Runnable that calls refreshUi on its TvActivity for type 0 and TvActivity.restartConnect for any
 * other type.
 */
package ai.zalvara.tunnel;

/** Runs one of two TvActivity actions, chosen by type. */
public final class TvActivityTask implements Runnable {
    public final int type;
    public final TvActivity activity;

    /**
     * Takes the activity first and the type second, the reverse of the field order.
     */
    public TvActivityTask(TvActivity tvActivity, int i) {
        this.type = i;
        this.activity = tvActivity;
    }

    @Override
    public final void run() {
        switch (this.type) {
            case 0:
                this.activity.refreshUi();
                return;
            default:
                TvActivity.restartConnect(this.activity);
                return;
        }
    }
}

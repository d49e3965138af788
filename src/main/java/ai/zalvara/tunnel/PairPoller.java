/*
 * The four Object fields are shared by both jobs and are cast in run according to caseId. The
 * four-argument constructor always chooses job 1: it stores the dialog, the TvActivity, the
 * arrival string and the attempts ref. The general constructor stores pendingWork in third and
 * block in second, the reverse of their parameter order. Job 0 checks one host with a probe and
 * adds it to a shared queue if reachable, then always counts down a latch. Job 1 launches a
 * TvPairingWatcher coroutine in the activity's scope, but only while the dialog is still showing.
 */
package ai.zalvara.tunnel;

import android.app.Dialog;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.internal.Ref;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;

/** Runs one of two small jobs, picked by caseId. */
public final class PairPoller implements Runnable {
    public final Object first;
    public final Object second;
    public final Object third;
    public final Object fourth;
    public final int caseId;

    public PairPoller(Dialog dialog, TvActivity tvActivity, String arrival, Ref.ObjectRef attempts) {
        this.caseId = 1;
        this.first = dialog;
        this.second = tvActivity;
        this.third = arrival;
        this.fourth = attempts;
    }

    /**
     * For job 0, the arguments are the probe (goes to first), the host (pendingWork, goes to
     * third), the queue (block, goes to second) and the latch (goes to fourth).
     */
    public PairPoller(Object scopeStart, Object pendingWork, Object block, Object finished, int caseId) {
        this.caseId = caseId;
        this.first = scopeStart;
        this.third = pendingWork;
        this.second = block;
        this.fourth = finished;
    }

    @Override
    public final void run() {
        final int caseId = this.caseId;
        final Object finished = this.fourth;
        final Object scopeStart = this.second;
        final Object block = this.third;
        final Object pendingWork = this.first;

        // A caseId other than 0 or 1 matches no branch, so run does nothing.
        switch (caseId) {
            case 0: {
                NetworkProbeTask probe = (NetworkProbeTask) pendingWork;
                String host = (String) block;
                ConcurrentLinkedQueue probed = (ConcurrentLinkedQueue) scopeStart;
                CountDownLatch done = (CountDownLatch) finished;

                try {
                    // A null or non-Boolean result throws here. The catch below swallows it, so
                    // the host is simply left out.
                    Boolean reachable = (Boolean) probe.invoke(host);

                    if (reachable.booleanValue()) {
                        probed.add(host);
                    }
                } catch (Throwable throwable) {
                    // a failed check just leaves the host out
                } finally {
                    // Runs in finally, so a thread waiting on the latch is released whether the
                    // check passed, failed or threw.
                    done.countDown();
                }
                break;
            }

            case 1:
                Dialog dialog = (Dialog) pendingWork;
                TvActivity usableTransport = (TvActivity) scopeStart;
                String arrival = (String) block;
                Ref.ObjectRef attempts = (Ref.ObjectRef) finished;

                // Once the dialog has been dismissed, no new watcher is launched from here.
                if (dialog.isShowing()) {
                    BuildersKt.launch(
                            usableTransport.scope,
                            EmptyCoroutineContext.INSTANCE,
                            CoroutineStart.DEFAULT,
                            (s, c) -> new TvPairingWatcher(1, dialog, usableTransport, arrival, attempts, null).run((kotlin.coroutines.Continuation) c)
                    );
                }
                break;
        }
    }
}

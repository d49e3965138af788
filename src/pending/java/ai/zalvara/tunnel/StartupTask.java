package ai.zalvara.tunnel;

import ai.zalvara.vseti.R;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Set;

/**
 * Small task selected by kind: 0 sends the pending first-run events, 1 shows
 * the "update failed" toast, anything else runs the wrapped function.
 */
public final class StartupTask implements o2.a_2 {
    public final int kind;
    public final Object target;

    public StartupTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    /**
     * Always returns a2.i_2.a. Kind 0 logs every failure instead of throwing it.
     */
    @Override
    public final Object f() {
        switch (kind) {
            case 0:
                {
                    Context context = (Context) this.target;
                    try {
                        SharedPreferences preferences = FirstRunReporter.prefs(context);
                        // Without a stored run id nothing is sent, but the in-flight flag is still
                        // reset in the finally block.
                        String run = preferences.getString("run", null);
                        if (run != null) {
                            ProvisioningManager.prepare(context);
                            ArrayList events = FirstRunReporter.pendingEvents(context);
                            int size = events.size();
                            int index = 0;
                            // Events go out in list order. Each one is acked right after it is
                            // delivered, so an early stop keeps the acks already written.
                            while (index < size) {
                                Object item = events.get(index);
                                index++;
                                FirstRunEvent event = (FirstRunEvent) item;
                                String payload = FirstRunReporter.buildPayload(run, event,
                                        preferences.getString("reason." + event.id, null),
                                        p2.h_2.a(FirstRunReporter.payloadFlag, Boolean.TRUE));
                                Object sent;
                                try {
                                    sent = (Boolean) FirstRunReporter.sender.c(payload);
                                } catch (Throwable error) {
                                    sent = a1.f_2.p(error);
                                }
                                // A result of type a2.d counts as not delivered, the same as a
                                // false reply.
                                if (sent instanceof a2.d) {
                                    sent = Boolean.FALSE;
                                }
                                // Stop at the first event that could not be delivered.
                                if (!(Boolean) sent) {
                                    break;
                                }
                                // The acked set is read and rewritten under the reporter lock, so
                                // writers holding the same lock do not overwrite each other's ids.
                                // A missing set starts from b2.v.d.
                                synchronized (FirstRunReporter.INSTANCE) {
                                    Set acked = preferences.getStringSet("acked", null);
                                    if (acked == null) {
                                        acked = b2.v.d;
                                    }
                                    preferences.edit().putStringSet("acked", b2.z_2.O(acked, event.id)).apply();
                                }
                            }
                        }
                    } catch (Throwable error) {
                        Log.w("FirstRun", "first-run send failed: " + error.getMessage());
                    } finally {
                        // Reset on every exit path, including a stopped loop and a caught error.
                        FirstRunReporter.inFlight.set(false);
                    }
                    return a2.i_2.a;
                }
            case 1:
                Toast.makeText((Context) this.target, R.string.update_failed, Toast.LENGTH_LONG).show();
                break;
            // target must be an o2.a_2 here; its result is discarded.
            default:
                {
                    ((o2.a_2) this.target).f();
                    break;
                }
        }
        return a2.i_2.a;
    }
}

package ai.zalvara.tunnel;

import ai.zalvara.vseti.R;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Set;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.collections.SetsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

/**
 * Small task selected by kind: 0 sends the pending first-run events, 1 shows
 * the "update failed" toast, anything else runs the wrapped function.
 */
public final class StartupTask implements Function0 {
    public final int kind;
    public final Object target;

    public StartupTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    /**
     * Always returns Unit.INSTANCE. Kind 0 logs every failure instead of throwing it.
     */
    @Override
    public final Object invoke() {
        switch (kind) {
            case 0:
                {
                    Context context = (Context) this.target;
                    try {
                        SharedPreferences preferences = FirstRun.prefs(context);
                        // Without a stored run id nothing is sent, but the in-flight flag is still
                        // reset in the finally block.
                        String run = preferences.getString("run", null);
                        if (run != null) {
                            FirstRun.loadLabMode(context);
                            ArrayList events = FirstRun.unackedSteps(context);
                            int size = events.size();
                            int index = 0;
                            // Events go out in list order. Each one is acked right after it is
                            // delivered, so an early stop keeps the acks already written.
                            while (index < size) {
                                Object item = events.get(index);
                                index++;
                                AnalyticsEvent event = (AnalyticsEvent) item;
                                String payload = FirstRun.buildPayload(run, event,
                                        preferences.getString("reason." + event.step, null),
                                        Intrinsics.areEqual(FirstRun.labMode, Boolean.TRUE));
                                Object sent;
                                try {
                                    sent = (Boolean) FirstRun.auxDispatcher.call(payload);
                                } catch (Throwable error) {
                                    sent = ResultKt.createFailure(error);
                                }
                                // A Result.Failure counts as not delivered, the same as a
                                // false reply.
                                if (sent instanceof Result.Failure) {
                                    sent = Boolean.FALSE;
                                }
                                // Stop at the first event that could not be delivered.
                                if (!(Boolean) sent) {
                                    break;
                                }
                                // The acked set is read and rewritten under the reporter lock, so
                                // writers holding the same lock do not overwrite each other's ids.
                                // A missing set starts from an empty set.
                                synchronized (FirstRun.INSTANCE) {
                                    Set acked = preferences.getStringSet("acked", null);
                                    if (acked == null) {
                                        acked = SetsKt.emptySet();
                                    }
                                    preferences.edit().putStringSet("acked", SetsKt.plus(acked, event.step)).apply();
                                }
                            }
                        }
                    } catch (Throwable error) {
                        Log.w("FirstRun", "first-run send failed: " + error.getMessage());
                    } finally {
                        // Reset on every exit path, including a stopped loop and a caught error.
                        FirstRun.showing.set(false);
                    }
                    return Unit.INSTANCE;
                }
            case 1:
                Toast.makeText((Context) this.target, R.string.update_failed, Toast.LENGTH_LONG).show();
                break;
            // target must be a Function0 here; its result is discarded.
            default:
                {
                    ((Function0) this.target).invoke();
                    break;
                }
        }
        return Unit.INSTANCE;
    }
}

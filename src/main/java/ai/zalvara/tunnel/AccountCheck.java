/*
 * Runs as a coroutine body that clears the activity's stopping flag and, if the activity is still
 * active, reloads the stored profile, shows a long toast unless quiet is set, and redraws the UI.
 * create makes a fresh instance bound to a new continuation and carrying the same activity and
 * quiet flag. invoke calls create and then invokeSuspend. There is no suspension point, so the
 * whole body runs in one step.
 */
package ai.zalvara.tunnel;

import ai.zalvara.vseti.R;

import android.widget.Toast;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlin.Unit;
import kotlin.ResultKt;
import kotlinx.coroutines.CoroutineScope;

import java.util.concurrent.atomic.AtomicInteger;

public final class AccountCheck extends SuspendLambda implements Function2<Object, Object, Object> {
    public final MainActivity activity;
    /**
     * When true, the toast is skipped; the profile reload and UI refresh still happen.
     */
    public final boolean quiet;

    public AccountCheck(MainActivity mainActivity, boolean z, Continuation continuation) {
        // Arity 2 matches the two arguments of Function2: scope and continuation.
        super(2, continuation);
        this.activity = mainActivity;
        this.quiet = z;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        // invoke gets the scope first and the continuation second. create takes them in the
        // same order.
        return ((AccountCheck) create((CoroutineScope) obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        return new AccountCheck(this.activity, this.quiet, continuation);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        // Rethrows if the resume value is a failure, before any state is touched.
        ResultKt.throwOnFailure(obj);
        MainActivity mainActivity = this.activity;
        // Cleared before the active check, so the flag is reset even when the activity is no
        // longer active.
        mainActivity.isStopping = false;
        if (mainActivity.isActive()) {
            AtomicInteger atomicInteger = AccountStore.accountGeneration;
            mainActivity.profile = AccountStore.loadParams(mainActivity);
            if (!this.quiet) {
                // Duration 1 is Toast.LENGTH_LONG.
                Toast.makeText(mainActivity, R.string.routing_unavailable, 1).show();
            }
            // Runs after the profile is assigned, so the refreshed UI shows the reloaded values.
            mainActivity.refreshUi();
        }
        return Unit.INSTANCE;
    }
}

/*
 * Runs one of three background jobs for TvActivity, chosen by kind, as a coroutine body. invoke
 * never runs the current instance; it has create build a copy with the same activity and kind on
 * the given continuation, then runs that copy's invokeSuspend. invokeSuspend first rethrows any
 * failure handed in, then returns the job's result straight to the caller.
 */
package ai.zalvara.tunnel;

import java.util.concurrent.atomic.AtomicInteger;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

/**
 * Kind 0 initializes support and fetches, kind 1 reads the tunnel status, and any other kind reads
 * details.
 */
public final class TvActivityCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    /**
     * Only 0 and 1 are tested, and every other value takes the details branch.
     */
    public final int kind;
    public final TvActivity activity;

    public TvActivityCoroutine(TvActivity activity, Continuation continuation, int kind) {
        super(2, continuation);
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        CoroutineScope scope = (CoroutineScope) obj;
        Continuation continuation = (Continuation) obj2;
        switch (kind) {
            case 0:
                // Every kind starts the same way: a fresh instance on the new continuation, run
                // with the unit value.
                return ((TvActivityCoroutine) create(scope, continuation)).invokeSuspend(Unit.INSTANCE);
            case 1:
                return ((TvActivityCoroutine) create(scope, continuation)).invokeSuspend(Unit.INSTANCE);
            default:
                return ((TvActivityCoroutine) create(scope, continuation)).invokeSuspend(Unit.INSTANCE);
        }
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        // Any kind other than 0 or 1 is copied as 2, e.g. kind 7 becomes 2, which still reads
        // details, so the copy behaves like the original.
        switch (kind) {
            case 0:
                return new TvActivityCoroutine(activity, continuation, 0);
            case 1:
                return new TvActivityCoroutine(activity, continuation, 1);
            default:
                return new TvActivityCoroutine(activity, continuation, 2);
        }
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        TvActivity activity = this.activity;
        switch (kind) {
            case 0:
                // throwOnFailure rethrows when obj holds a failed Result, so none of the branches
                // does its work after a failure is resumed into it.
                ResultKt.throwOnFailure(obj);
                // Each kind 0 run initializes before fetching, so fetch never runs on its own
                // here.
                TunnelSupport.initialize(activity);
                return TunnelSupport.DEFAULT.fetch(activity);
            case 1:
                {
                    ResultKt.throwOnFailure(obj);
                    AtomicInteger counter = AccountStore.accountGeneration;
                    return TunnelControl.readStatus(activity);
                }
            default:
                {
                    ResultKt.throwOnFailure(obj);
                    AtomicInteger counter = AccountStore.accountGeneration;
                    return TunnelControl.readDetails(activity);
                }
        }
    }
}

/*
 * Coroutine body, bound to a TvActivity, that fetches account data in one of two ways picked by
 * variant. create makes a fresh instance with the same activity and variant and stores the scope
 * it receives; invoke builds that instance and runs invokeSuspend at once. Variant 0 returns
 * AccountStore.loadOrRefresh(activity, true); any other variant calls
 * AccountStore.refreshOnBothPaths and returns the params of its outcome. Neither branch has a
 * suspension point, and an exception from either AccountStore call becomes a null result instead
 * of propagating.
 */
package ai.zalvara.tunnel;

import java.util.concurrent.atomic.AtomicInteger;
import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

public final class OperatorCheckFlow extends SuspendLambda implements Function2<Object, Object, Object> {
    public Object scope;
    public final int variant;
    public final TvActivity activity;

    public OperatorCheckFlow(TvActivity tvActivity, Continuation continuation, int variant) {
        super(2, continuation);
        this.variant = variant;
        this.activity = tvActivity;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        switch (this.variant) {
            case 0:
                OperatorCheckFlow operatorCheckFlow = new OperatorCheckFlow(this.activity, continuation, 0);
                operatorCheckFlow.scope = obj;
                return operatorCheckFlow;
            default:
                OperatorCheckFlow operatorCheckFlow2 = new OperatorCheckFlow(this.activity, continuation, 1);
                operatorCheckFlow2.scope = obj;
                return operatorCheckFlow2;
        }
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        CoroutineScope coroutineScope = (CoroutineScope) obj;
        Continuation continuation = (Continuation) obj2;
        switch (this.variant) {
            case 0:
                return ((OperatorCheckFlow) create(coroutineScope, continuation)).invokeSuspend(Unit.INSTANCE);
            default:
                return ((OperatorCheckFlow) create(coroutineScope, continuation)).invokeSuspend(Unit.INSTANCE);
        }
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        Object result;
        Object result2;
        switch (this.variant) {
            case 0:
                // Rethrows before any work if the coroutine was resumed with a failure.
                ResultKt.throwOnFailure(obj);
                CoroutineScope currentScope = (CoroutineScope) this.scope;
                try {
                    result = AccountStore.loadOrRefresh(this.activity, true);
                } catch (Throwable th) {
                    result = ResultKt.createFailure(th);
                }
                // A failed result is reported as null
                return !(result instanceof Result.Failure) ? result : null;
            default:
                ResultKt.throwOnFailure(obj);
                CoroutineScope currentScope2 = (CoroutineScope) this.scope;
                try {
                    AtomicInteger counter = AccountStore.accountGeneration;
                    ProbeOutcome operatorStatusRefreshOnBothPaths = AccountStore.refreshOnBothPaths(this.activity);
                    // A null outcome also yields null, the same as a thrown error, so callers
                    // cannot tell the two apart.
                    result2 = operatorStatusRefreshOnBothPaths != null ? operatorStatusRefreshOnBothPaths.params : null;
                } catch (Throwable th2) {
                    result2 = ResultKt.createFailure(th2);
                }
                return !(result2 instanceof Result.Failure) ? result2 : null;
        }
    }
}

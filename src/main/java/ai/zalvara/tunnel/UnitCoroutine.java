/*
 * Provides a suspend block that does no work. invoke builds a new instance with the given
 * continuation, runs its body with Unit and returns Unit. The body only rethrows a failed resume
 * value.
 */
package ai.zalvara.tunnel;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function1;

/** Suspend block that does nothing and completes with Unit. */
public final class UnitCoroutine extends SuspendLambda implements Function1<Object, Object> {
    @Override
    public final Object invoke(Object completion) {
        UnitCoroutine coroutine = new UnitCoroutine(1, (Continuation) completion);
        Unit unit = Unit.INSTANCE;
        coroutine.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        ResultKt.throwOnFailure(result);
        return Unit.INSTANCE;
    }

    public UnitCoroutine(int arity, Continuation completion) {
        super(arity, completion);
    }
}

/*
 * Records a fallback to the endpoint stored in a RateJump's from field. It builds a note from that
 * host and road, hands the note to LaunchRegistry.noteSwitch, then logs a revert event with the
 * rate before the jump and the rate given here. create copies the captured service, state and rate
 * into a fresh instance, and invoke runs that instance straight away.
 */
package ai.zalvara.tunnel;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

/** Records a revert to the previous endpoint as a switch note and an event. */
public final class RevertCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    public final TunnelService service;
    public final RateJump state;
    /**
     * The current rate, logged as the second number after state.beforeRate.
     */
    public final double rate;

    public RevertCoroutine(TunnelService service, RateJump state, double rate, Continuation completion) {
        super(2, completion);
        this.service = service;
        this.state = state;
        this.rate = rate;
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        // Runs the body at once and returns Unit.INSTANCE whatever the body yields.
        RevertCoroutine coroutine = (RevertCoroutine) create(scope, (Continuation) completion);
        Unit unit = Unit.INSTANCE;
        coroutine.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Continuation create(Object scope, Continuation completion) {
        return new RevertCoroutine(service, state, rate, completion);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        // A failed resume value is rethrown before anything is noted or logged.
        ResultKt.throwOnFailure(result);
        HostRoadPair prev = state.from;
        // For example, host h1 and road r1 give the note "reverted → h1 r1".
        String note = "reverted \u2192 " + prev.host + " " + prev.road;
        LaunchRegistry.noteSwitch(service, note);
        service.logEvent("revert", prev.host, Double.valueOf(state.beforeRate), Double.valueOf(rate));
        return Unit.INSTANCE;
    }
}

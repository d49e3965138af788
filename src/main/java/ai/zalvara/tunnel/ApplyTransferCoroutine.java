/*
 * Runs one of two suspend jobs on a TunnelService, chosen by kind. Kind 0 carries a PreferHost: it
 * makes that host the preferred exit through AccountStore.switchExitPrefer and then sets the
 * service mode to "auto". Kind 1 carries a RateJump and switches the preferred exit to the jump's
 * target host. Each constructor fixes kind and payload together. invoke builds a fresh instance
 * for the given continuation and runs invokeSuspend at once, so the body never suspends and always
 * yields Unit.
 */
package ai.zalvara.tunnel;

import java.util.concurrent.atomic.AtomicInteger;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class ApplyTransferCoroutine extends SuspendLambda implements Function1<Object, Object> {
    /**
     * 0 when payload is a PreferHost, 1 when it is a RateJump; invoke and invokeSuspend cast
     * payload according to this value, so the two must always be set as a pair.
     */
    public final int kind;
    public final TunnelService service;
    public final Object payload;

    public ApplyTransferCoroutine(RateJump jump, TunnelService service, Continuation continuation) {
        super(1, continuation);
        kind = 1;
        payload = jump;
        this.service = service;
    }

    @Override
    public final Object invoke(Object obj) {
        Continuation continuation = (Continuation) obj;
        switch (kind) {
            case 0:
                {
                    PreferHost preferHost = (PreferHost) payload;
                    ApplyTransferCoroutine coroutine = new ApplyTransferCoroutine(service, preferHost, continuation);
                    Unit unit = Unit.INSTANCE;
                    // invokeSuspend runs synchronously on the new instance; its return value is
                    // dropped and Unit is returned in its place.
                    coroutine.invokeSuspend(unit);
                    return unit;
                }
            default:
                {
                    ApplyTransferCoroutine coroutine = new ApplyTransferCoroutine((RateJump) payload, service, continuation);
                    Unit unit = Unit.INSTANCE;
                    coroutine.invokeSuspend(unit);
                    return unit;
                }
        }
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        Unit unit = Unit.INSTANCE;
        TunnelService service = this.service;
        Object payload = this.payload;
        switch (kind) {
            case 0:
                {
                    // Rethrows if the resume value is a failure result, before any preference is
                    // changed.
                    ResultKt.throwOnFailure(obj);
                    AtomicInteger counter = AccountStore.accountGeneration;
                    AccountStore.switchExitPrefer(service, ((PreferHost) payload).host);
                    // Runs after the exit switch, so the mode change follows the new preferred
                    // host.
                    service.setMode("auto");
                    return unit;
                }
            default:
                {
                    // Rethrows a failed resume value before the jump is read.
                    ResultKt.throwOnFailure(obj);
                    RateJump jump = (RateJump) payload;
                    HostRoadPair current = jump.to;
                    // Hosts are compared, not whole pairs: a jump that keeps the same host leaves
                    // the preferred exit untouched.
                    if (!Intrinsics.areEqual(current.host, jump.from.host)) {
                        AtomicInteger counter = AccountStore.accountGeneration;
                        AccountStore.switchExitPrefer(service, current.host);
                    }
                    return unit;
                }
        }
    }

    /**
     * Sets kind 0, the PreferHost variant; note the service-first argument order, unlike the
     * RateJump constructor.
     */
    public ApplyTransferCoroutine(TunnelService service, PreferHost preferHost, Continuation continuation) {
        super(1, continuation);
        kind = 0;
        this.service = service;
        payload = preferHost;
    }
}

/*
 * Switches the tunnel service to automatic mode, first making the first pair's host the preferred
 * exit when both pairs exist and their hosts differ. invoke builds a fresh copy bound to the given
 * continuation and runs invokeSuspend at once, so the work is done before Unit is returned.
 */
package ai.zalvara.tunnel;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class AutoSwitchTask extends SuspendLambda implements Function1<Object, Object> {
    public final HostRoadPair first;
    public final HostRoadPair second;
    public final TunnelService service;

    public AutoSwitchTask(HostRoadPair hostRoadPair, HostRoadPair hostRoadPair2, TunnelService tunnelService, Continuation continuation) {
        super(1, continuation);
        this.first = hostRoadPair;
        this.second = hostRoadPair2;
        this.service = tunnelService;
    }

    @Override
    public final Object invoke(Object obj) {
        AutoSwitchTask task = new AutoSwitchTask(this.first, this.second, this.service, (Continuation) obj);
        Unit unit = Unit.INSTANCE;
        task.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        ResultKt.throwOnFailure(obj);
        TunnelService tunnelService = this.service;
        HostRoadPair hostRoadPair = this.first;
        if (hostRoadPair != null) {
            String str2 = hostRoadPair.host;
            HostRoadPair hostRoadPair2 = this.second;
            // Example: first host x and second host y switch the preference to x, while equal
            // hosts or a null second pair skip the switch.
            if (hostRoadPair2 != null && !Intrinsics.areEqual(str2, hostRoadPair2.host)) {
                AccountStore.switchExitPrefer(tunnelService, str2);
            }
        }
        // Reached on every path, so auto mode is set even when no preference changes.
        tunnelService.setMode("auto");
        return Unit.INSTANCE;
    }
}

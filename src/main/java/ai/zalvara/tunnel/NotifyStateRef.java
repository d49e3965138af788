/*
 * Function reference bound to one TunnelService: each invoke calls its notifyState$vseti and
 * returns Unit.
 */
package ai.zalvara.tunnel;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.FunctionReferenceImpl;

public final class NotifyStateRef extends FunctionReferenceImpl implements Function0 {
    public NotifyStateRef(TunnelService tunnelService) {
        // Describes the reference as the zero-argument notifyState of the given receiver.
        super(0, tunnelService, TunnelService.class, "notifyState", "notifyState()V", 0);
    }

    @Override
    public final Object invoke() {
        TunnelService tunnelService = (TunnelService) this.receiver;
        tunnelService.notifyState$vseti();
        return Unit.INSTANCE;
    }
}

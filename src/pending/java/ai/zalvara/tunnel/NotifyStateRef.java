package ai.zalvara.tunnel;

import java.util.Set;

/**
 * Bound reference to notifyState on the given service. f runs it and returns the unit value.
 */
public final class NotifyStateRef extends p2.g_2 implements o2.a_2 {
    public NotifyStateRef(TunnelService tunnelService) {
        super(0, tunnelService, TunnelService.class, "notifyState", "notifyState()V", 0, 0);
    }

    @Override
    public final Object f() {
        TunnelService tunnelService = (TunnelService) this.e;
        Set instances = TunnelService.instances;
        tunnelService.notifyState();
        return a2.i_2.a;
    }
}

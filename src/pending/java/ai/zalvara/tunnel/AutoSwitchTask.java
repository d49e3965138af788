package ai.zalvara.tunnel;

/**
 * Returns the service to auto mode. First it prefers the first pair's host when that host differs
 * from the second pair's.
 */
public final class AutoSwitchTask extends h2.f_2 implements o2.l_2 {
    public final HostRoadPair first;
    public final HostRoadPair second;
    public final TunnelService service;

    public AutoSwitchTask(HostRoadPair hostRoadPair, HostRoadPair hostRoadPair2, TunnelService tunnelService, f2.d continuation) {
        super(1, continuation);
        this.first = hostRoadPair;
        this.second = hostRoadPair2;
        this.service = tunnelService;
    }

    @Override
    public final Object c(Object obj) {
        AutoSwitchTask task = new AutoSwitchTask(this.first, this.second, this.service, (f2.d) obj);
        a2.i_2 unit = a2.i_2.a;
        task.i(unit);
        return unit;
    }

    @Override
    public final Object i(Object obj) {
        a1.f_2.L(obj);
        TunnelService tunnelService = this.service;
        HostRoadPair hostRoadPair = this.first;
        if (hostRoadPair != null) {
            String str2 = hostRoadPair.host;
            HostRoadPair hostRoadPair2 = this.second;
            // The exit preference changes only when both pairs exist and their hosts differ. With
            // a null pair or the same host it is skipped, but auto mode is still set.
            if (hostRoadPair2 != null && !p2.h_2.a(str2, hostRoadPair2.host)) {
                AccountStore.switchExitPrefer(tunnelService, str2);
            }
        }
        tunnelService.setMode("auto");
        return a2.i_2.a;
    }
}

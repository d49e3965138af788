/*
 * Acts as a one-argument callback bound to a TunnelService, with the behaviour chosen by kind.
 * Kind 0 takes a socket descriptor and returns the result of VpnService.protect for it. Any other
 * kind takes a ProbeResult and records its measured speed. It writes a route record to the filter
 * config only when the service has a non-empty networkId, but it always records the speed under
 * "race".
 */
package ai.zalvara.tunnel;

import android.net.VpnService;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class SocketProtectCallback implements Function1 {
    public final int kind;
    public final TunnelService service;

    public SocketProtectCallback(TunnelService service, int kind) {
        this.kind = kind;
        this.service = service;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (kind) {
            case 0:
                {
                    VpnService vpnService = this.service;
                    int socket = (Integer) obj;
                    // Protecting the socket keeps its traffic off the VPN interface, so it is not
                    // routed back through the tunnel.
                    return vpnService.protect(socket);
                }
            default:
                {
                    TunnelService service = this.service;
                    ProbeResult probeResult = (ProbeResult) obj;
                    Number kbps = probeResult.measuredValue();
                    // A probe with no measured value is ignored entirely and nothing is stored.
                    if (kbps != null) {
                        double doubleValue = kbps.doubleValue();
                        String networkId = service.networkId;
                        if (networkId != null) {
                            // An empty networkId is treated like a missing one, skipping the route
                            // record.
                            String network = networkId.length() <= 0 ? null : networkId;
                            if (network != null) {
                                NetStore empty = RouteTable.EMPTY;
                                NetStore config = TunnelSupport.loadFilterConfig(service);
                                TransportCandidate candidate = probeResult.candidate;
                                // The timestamp is in whole seconds, for example 5999 ms becomes
                                // 5.
                                TunnelSupport.saveFilterConfig(service, RouteTable.record(config, network, candidate.host,
                                        candidate.port, doubleValue, service.profile, System.currentTimeMillis() / 1000));
                            }
                        }
                        TunnelService.recordSpeed(service, "race", doubleValue, probeResult.candidate.host, service.profile,
                                probeResult.candidate.port, 24);
                    }
                    return Unit.INSTANCE;
                }
        }
    }
}

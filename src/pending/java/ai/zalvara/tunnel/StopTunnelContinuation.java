package ai.zalvara.tunnel;

/**
 * Suspend block that calls service.stopTunnel(tag). state is copied into each new instance, and
 * both states do the same work.
 */
public final class StopTunnelContinuation extends h2.f_2 implements o2.l_2 {

    public final int state;
    public final TunnelService service;
    public final String tag;

    public StopTunnelContinuation(TunnelService service, String tag, f2.d completion,
                                  int i) {
        super(1, completion);
        this.state = i;
        this.service = service;
        this.tag = tag;
    }

    /**
     * Builds a fresh instance for the given completion, runs it right away with unit as input, and
     * returns unit.
     */
    @Override
    public final Object c(Object obj) {
        f2.d completion = (f2.d) obj;
        switch (state) {
            case 0: {
                StopTunnelContinuation continuation = new StopTunnelContinuation(service, tag, completion, 0);
                a2.i_2 unit = a2.i_2.a;
                continuation.i(unit);
                return unit;
            }
            default: {
                StopTunnelContinuation continuation = new StopTunnelContinuation(service, tag, completion, 1);
                a2.i_2 unit = a2.i_2.a;
                continuation.i(unit);
                return unit;
            }
        }
    }

    @Override
    public final Object i(Object obj) {
        a2.i_2 unit = a2.i_2.a;
        switch (state) {
            case 0:
                a1.f_2.L(obj);
                service.stopTunnel(tag);
                return unit;
            default:
                a1.f_2.L(obj);
                service.stopTunnel(tag);
                return unit;
        }
    }
}

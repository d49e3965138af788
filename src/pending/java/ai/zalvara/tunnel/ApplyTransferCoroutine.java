package ai.zalvara.tunnel;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * One class covers two coroutine jobs chosen by kind. Kind 0 switches to a preferred host and then
 * sets the mode back to "auto". Kind 1 follows a rate jump to its new host.
 */
public final class ApplyTransferCoroutine extends h2.f_2 implements o2.l_2 {
    public final int kind;
    public final TunnelService service;
    public final Object payload;

    public ApplyTransferCoroutine(RateJump jump, TunnelService service, f2.d continuation) {
        super(1, continuation);
        kind = 1;
        payload = jump;
        this.service = service;
    }

    @Override
    public final Object c(Object obj) {
        f2.d continuation = (f2.d) obj;
        switch (kind) {
            case 0:
                {
                    PreferHost preferHost = (PreferHost) payload;
                    ApplyTransferCoroutine coroutine = new ApplyTransferCoroutine(service, preferHost, continuation);
                    a2.i_2 unit = a2.i_2.a;
                    coroutine.i(unit);
                    return unit;
                }
            default:
                {
                    ApplyTransferCoroutine coroutine = new ApplyTransferCoroutine((RateJump) payload, service, continuation);
                    a2.i_2 unit = a2.i_2.a;
                    coroutine.i(unit);
                    return unit;
                }
        }
    }

    @Override
    public final Object i(Object obj) {
        a2.i_2 unit = a2.i_2.a;
        TunnelService service = this.service;
        Object payload = this.payload;
        switch (kind) {
            case 0:
                {
                    a1.f_2.L(obj);
                    AtomicInteger counter = TunnelControl.COUNTER;
                    // The host is set first, then the mode is put back to "auto".
                    TunnelControl.useHost(service, ((PreferHost) payload).host);
                    service.selectMode("auto");
                    return unit;
                }
            default:
                {
                    a1.f_2.L(obj);
                    RateJump jump = (RateJump) payload;
                    RatePoint current = jump.current;
                    // Only a jump to a different host switches hosts; a jump on the same host
                    // leaves the tunnel untouched.
                    if (!p2.h_2.a(current.host, jump.previous.host)) {
                        AtomicInteger counter = TunnelControl.COUNTER;
                        TunnelControl.useHost(service, current.host);
                    }
                    return unit;
                }
        }
    }

    public ApplyTransferCoroutine(TunnelService service, PreferHost preferHost, f2.d continuation) {
        super(1, continuation);
        kind = 0;
        this.service = service;
        payload = preferHost;
    }
}

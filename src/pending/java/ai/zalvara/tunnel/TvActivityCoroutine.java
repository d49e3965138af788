package ai.zalvara.tunnel;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Kind 0 initializes support and fetches, kind 1 reads the tunnel status, and any other kind reads
 * details.
 */
public final class TvActivityCoroutine extends h2.f_2 implements o2.p_2 {
    public final int kind;
    public final TvActivity activity;

    public TvActivityCoroutine(TvActivity activity, f2.d continuation, int kind) {
        super(2, continuation);
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final Object b(Object obj, Object obj2) {
        v2.s_2 scope = (v2.s_2) obj;
        f2.d continuation = (f2.d) obj2;
        switch (kind) {
            case 0:
                // Every kind starts the same way: a fresh instance on the new continuation, run
                // with the unit value.
                return ((TvActivityCoroutine) h(continuation, scope)).i(a2.i_2.a);
            case 1:
                return ((TvActivityCoroutine) h(continuation, scope)).i(a2.i_2.a);
            default:
                return ((TvActivityCoroutine) h(continuation, scope)).i(a2.i_2.a);
        }
    }

    @Override
    public final f2.d h(f2.d continuation, Object obj) {
        switch (kind) {
            case 0:
                return new TvActivityCoroutine(activity, continuation, 0);
            case 1:
                return new TvActivityCoroutine(activity, continuation, 1);
            default:
                return new TvActivityCoroutine(activity, continuation, 2);
        }
    }

    @Override
    public final Object i(Object obj) {
        TvActivity activity = this.activity;
        switch (kind) {
            case 0:
                a1.f_2.L(obj);
                // Each kind 0 run initializes before fetching, so fetch never runs on its own
                // here.
                TunnelSupport.initialize(activity);
                return TunnelSupport.DEFAULT.fetch(activity);
            case 1:
                {
                    a1.f_2.L(obj);
                    AtomicInteger counter = TunnelControl.COUNTER;
                    return TunnelControl.readStatus(activity);
                }
            default:
                {
                    a1.f_2.L(obj);
                    AtomicInteger counter = TunnelControl.COUNTER;
                    return TunnelControl.readDetails(activity);
                }
        }
    }
}

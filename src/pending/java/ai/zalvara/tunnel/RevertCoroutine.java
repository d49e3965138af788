package ai.zalvara.tunnel;

/** Records a revert to the previous endpoint as a switch note and an event. */
public final class RevertCoroutine extends h2.f_2 implements o2.p_2 {
    public final TunnelService service;
    public final RateJump state;
    public final double rate;

    public RevertCoroutine(TunnelService service, RateJump state, double rate, f2.d completion) {
        super(2, completion);
        this.service = service;
        this.state = state;
        this.rate = rate;
    }

    @Override
    public final Object b(Object scope, Object completion) {
        // Runs the body at once and returns a2.i_2.a whatever the body yields.
        RevertCoroutine coroutine = (RevertCoroutine) h((f2.d) completion, scope);
        a2.i_2 unit = a2.i_2.a;
        coroutine.i(unit);
        return unit;
    }

    @Override
    public final f2.d h(f2.d completion, Object scope) {
        return new RevertCoroutine(service, state, rate, completion);
    }

    @Override
    public final Object i(Object result) {
        a1.f_2.L(result);
        // state.from must be non-null. The note and the event name that previous endpoint, with
        // beforeRate as the old rate and rate as the new one.
        Endpoint prev = state.from;
        String note = "reverted \u2192 " + prev.host + " " + prev.road;
        LaunchRegistry.saveSwitchNote(service, note);
        TunnelService.recordEvent$default(service, "revert", prev.host, Double.valueOf(state.beforeRate),
                Double.valueOf(rate), null, null, null, null, 240);
        return a2.i_2.a;
    }
}

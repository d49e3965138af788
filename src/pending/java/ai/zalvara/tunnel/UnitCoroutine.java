package ai.zalvara.tunnel;

/** Suspend block that does nothing and completes with Unit. */
public final class UnitCoroutine extends h2.f_2 implements o2.l_2 {
    @Override
    public final Object c(Object completion) {
        UnitCoroutine coroutine = new UnitCoroutine(1, (f2.d) completion);
        a2.i_2 unit = a2.i_2.a;
        coroutine.i(unit);
        return unit;
    }

    @Override
    public final Object i(Object result) {
        a1.f_2.L(result);
        return a2.i_2.a;
    }

    public UnitCoroutine(int arity, f2.d completion) {
        super(arity, completion);
    }
}

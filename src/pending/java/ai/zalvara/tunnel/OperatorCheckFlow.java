package ai.zalvara.tunnel;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Two coroutine bodies share this class, picked by variant. Variant 0 loads or refreshes the
 * account. Any other value reads params from the status refreshed on both paths.
 */
public final class OperatorCheckFlow extends h2.f_2 implements o2.p_2 {
    public Object scope;
    public final int variant;
    public final TvActivity activity;

    public OperatorCheckFlow(TvActivity tvActivity, f2.d continuation, int variant) {
        super(2, continuation);
        this.variant = variant;
        this.activity = tvActivity;
    }

    @Override
    public final f2.d h(f2.d continuation, Object obj) {
        switch (this.variant) {
            case 0:
                OperatorCheckFlow operatorCheckFlow = new OperatorCheckFlow(this.activity, continuation, 0);
                operatorCheckFlow.scope = obj;
                return operatorCheckFlow;
            default:
                OperatorCheckFlow operatorCheckFlow2 = new OperatorCheckFlow(this.activity, continuation, 1);
                operatorCheckFlow2.scope = obj;
                return operatorCheckFlow2;
        }
    }

    @Override
    public final Object b(Object obj, Object obj2) {
        v2.s_2 coroutineScope = (v2.s_2) obj;
        f2.d continuation = (f2.d) obj2;
        switch (this.variant) {
            case 0:
                // Each call runs on a new instance, so this instance's scope is never reused.
                return ((OperatorCheckFlow) h(continuation, coroutineScope)).i(a2.i_2.a);
            default:
                return ((OperatorCheckFlow) h(continuation, coroutineScope)).i(a2.i_2.a);
        }
    }

    @Override
    public final Object i(Object obj) {
        Object result;
        Object result2;
        switch (this.variant) {
            case 0:
                a1.f_2.L(obj);
                v2.s_2 currentScope = (v2.s_2) this.scope;
                try {
                    result = AccountStore.loadOrRefresh(this.activity, true);
                } catch (Throwable th) {
                    result = a1.f_2.p(th);
                }
                // A failed result is reported as null
                return !(result instanceof a2.d) ? result : null;
            default:
                a1.f_2.L(obj);
                v2.s_2 currentScope2 = (v2.s_2) this.scope;
                try {
                    AtomicInteger counter = AccountStore.counter;
                    OperatorStatus operatorStatusRefreshOnBothPaths = AccountStore.refreshOnBothPaths(this.activity);
                    // A null status gives null, the same value a failure gives.
                    result2 = operatorStatusRefreshOnBothPaths != null ? operatorStatusRefreshOnBothPaths.params : null;
                } catch (Throwable th2) {
                    result2 = a1.f_2.p(th2);
                }
                return !(result2 instanceof a2.d) ? result2 : null;
        }
    }
}

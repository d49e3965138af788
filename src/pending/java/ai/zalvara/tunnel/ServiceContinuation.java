/*
 * Continuation state for a suspending TunnelService call. On resume it stores the incoming result,
 * sets the sign bit of label and calls q on the service again, passing itself.
 */
package ai.zalvara.tunnel;

import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlin.coroutines.jvm.internal.SuspendLambda;

public final class ServiceContinuation extends ContinuationImpl {
    public SuspendLambda context;
    public Object result;
    public final TunnelService service;
    public TunnelService tunnel;
    public int label;

    public ServiceContinuation(TunnelService service, ContinuationImpl $completion) {
        super($completion);
        this.service = service;
    }

    @Override
    public final Object invokeSuspend(Object $result) {
        this.result = $result;
        // ORing in Integer.MIN_VALUE sets only the sign bit and leaves the lower bits of label
        // unchanged.
        this.label |= Integer.MIN_VALUE;
        return this.service.q(null, null, this);
    }
}

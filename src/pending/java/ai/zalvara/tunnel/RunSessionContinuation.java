/*
 * Resumption state for TunnelService.runSession: it stores the value it is resumed with, sets the
 * top bit of state, and calls runSession again with null arguments and itself as the continuation.
 */
package ai.zalvara.tunnel;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

/** Continuation for a suspending call on [TunnelService]. */
public final class RunSessionContinuation extends ContinuationImpl {
    public Object result;
    public int state;
    public final TunnelService service;

    public RunSessionContinuation(TunnelService tunnelService, Continuation continuation) {
        super(continuation);
        this.service = tunnelService;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.state |= Integer.MIN_VALUE;
        return this.service.runSession(null, null, null, null, null, this);
    }
}

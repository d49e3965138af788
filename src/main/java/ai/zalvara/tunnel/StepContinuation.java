/*
 * Suspend frame for GuidedDriver.probeCandidate that holds saved values and a flags label.
 * Resuming stores the result and re-enters probeCandidate with null arguments and this frame.
 */
package ai.zalvara.tunnel;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlin.jvm.functions.Function1;

public final class StepContinuation extends ContinuationImpl {
    public GuidedDriver state;
    public TransportCandidate owner;
    public Function1 callback;
    public String tag;
    public Object result;
    public int flags;
    public final GuidedDriver machine;

    public StepContinuation(GuidedDriver machine, Continuation completion) {
        super(completion);
        this.machine = machine;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // OR-ing in Integer.MIN_VALUE sets only the top bit and keeps the lower bits of flags.
        this.flags |= Integer.MIN_VALUE;
        return this.machine.probeCandidate((TransportCandidate) null, (String) null, this);
    }
}

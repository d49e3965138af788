package ai.zalvara.tunnel;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

import java.io.Serializable;

public final class ProbeContinuation extends ContinuationImpl {
    public Object value;

    public int flags;
    public Serializable payload;
    public final Object source;

    public ProbeContinuation(Object source, Continuation baseContinuation) {
        super(baseContinuation);
        this.source = source;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.value = obj;
        this.flags |= Integer.MIN_VALUE;
        return LaunchRegistry.runProbe(0L, null, null, null, null, this);
    }
}

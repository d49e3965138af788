/*
 * Holds GuidedDriver.searchBestRoute's locals across suspension points. invokeSuspend stores the
 * resumed result, sets the sign bit of flags to mark a resume, and calls searchBestRoute again
 * with null arguments, passing this object as the continuation.
 */
package ai.zalvara.tunnel;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlin.jvm.internal.Ref;

public final class SearchRouteContinuation extends ContinuationImpl {

    public int attempt;
    public boolean done;
    public GuidedDriver driver;
    public int flags;
    public RaceState state;
    public Ref.ObjectRef scope;
    public long startTime;
    public int step;
    public final GuidedDriver owner;
    public Object result;

    public SearchRouteContinuation(GuidedDriver guidedDriver, Continuation completion) {
        super(completion);
        this.owner = guidedDriver;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.flags |= Integer.MIN_VALUE;
        return this.owner.searchBestRoute(null, null, null, null, null, false, this);
    }
}

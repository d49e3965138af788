package ai.zalvara.tunnel;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class SavePathRoadsContinuation extends ContinuationImpl {
    public final MainActivity host;
    public Object result;
    public int resumeState;
    public MainActivity activityRef;

    public SavePathRoadsContinuation(MainActivity mainActivity, Continuation continuation) {
        super(continuation);
        this.host = mainActivity;
    }

    @Override // kotlin.coroutines.jvm.internal.ContinuationImpl
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // The sign bit marks this as a resumed call. savePathRoads is the Kotlin suspend step, which
        // keeps its own state and resumes the completion itself.
        this.resumeState |= Integer.MIN_VALUE;
        return MainActivityStepsKt.savePathRoads(this.host, getCompletion());
    }
}

/*
 * Continuation that stores a resumed value and calls its runner again, passing itself so the
 * runner can read result and label.
 */
package app.resume;

import coroutines.BaseContinuation;

import tasks.ContinuationRunner;

public final class ResumeContinuation extends BaseContinuation {

    public final ContinuationRunner runner;
    public int label;
    public Object result;

    public ResumeContinuation(ContinuationRunner function, BaseContinuation completion) {
        super(completion);
        this.runner = function;
    }

    @Override // coroutines.BaseContinuation
    public final Object resume(Object dataResult) {
        this.result = dataResult;
        // Sets the sign bit of label while keeping its lower bits.
        this.label |= Integer.MIN_VALUE;
        return this.runner.run(null, this);
    }
}

/*
 * Catch continuation that handles any thrown exception by cancelling with it as the cause; the
 * boolean from cancelWithCause becomes the result of recover.
 */
package app.resume;

import core.CatchContinuation;

import context.ExecutionContext;

import context.Continuation;

public final class ThrowableRecovery extends CatchContinuation {
    @Override // core.CatchContinuation
    public final boolean recover(Throwable exception) {
        return cancelWithCause(exception);
    }

    public ThrowableRecovery(ExecutionContext context, Continuation continuation) {
        super(context, continuation);
    }
}

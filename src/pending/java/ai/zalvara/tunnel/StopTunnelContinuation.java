/*
 * A suspend lambda that stops the tunnel for tag on a TunnelService. invoke builds a fresh
 * instance bound to the given completion and runs its body at once with Unit; both state values
 * lead to the same stopTunnel call.
 */
package ai.zalvara.tunnel;

public final class StopTunnelContinuation extends kotlin.coroutines.jvm.internal.SuspendLambda implements kotlin.jvm.functions.Function1<Object, Object> {

    public final int state;
    public final TunnelService service;
    public final String tag;

    public StopTunnelContinuation(TunnelService service, String tag, kotlin.coroutines.Continuation completion,
                                  int i) {
        super(1, completion);
        this.state = i;
        this.service = service;
        this.tag = tag;
    }

    @Override
    public final Object invoke(Object obj) {
        // The argument is the completion to attach. The new instance copies service, tag and
        // state, and returning Unit matches the body's result, because invokeSuspend here returns
        // without suspending.
        kotlin.coroutines.Continuation completion = (kotlin.coroutines.Continuation) obj;
        switch (state) {
            case 0: {
                StopTunnelContinuation continuation = new StopTunnelContinuation(service, tag, completion, 0);
                kotlin.Unit unit = kotlin.Unit.INSTANCE;
                continuation.invokeSuspend(unit);
                return unit;
            }
            default: {
                StopTunnelContinuation continuation = new StopTunnelContinuation(service, tag, completion, 1);
                kotlin.Unit unit = kotlin.Unit.INSTANCE;
                continuation.invokeSuspend(unit);
                return unit;
            }
        }
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        kotlin.Unit unit = kotlin.Unit.INSTANCE;
        switch (state) {
            case 0:
                // throwOnFailure rethrows when obj is a failed Result, so stopTunnel runs only on
                // a successful resume.
                kotlin.ResultKt.throwOnFailure(obj);
                service.stopTunnel(tag);
                return unit;
            default:
                kotlin.ResultKt.throwOnFailure(obj);
                service.stopTunnel(tag);
                return unit;
        }
    }
}

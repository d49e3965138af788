/*
 * Runs one of two speed probes against a URL through DirectSpeedProbe and returns that probe's
 * result. Kind 0 calls measureUrl, and any other kind calls measureRange with fixed arguments.
 * create copies kind and url into a new instance bound to the given continuation. invoke runs that
 * copy at once, so each call starts from fresh coroutine state.
 */
package ai.zalvara.tunnel;

import java.util.List;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.coroutines.CoroutineScope;

public final class DownloadCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    public final int kind;
    public final String url;

    /**
     * Kind is taken from the caller; create only ever passes 0 or 1 back in.
     */
    public DownloadCoroutine(int kind, Continuation continuation, String url) {
        super(2, continuation);
        this.kind = kind;
        this.url = url;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        CoroutineScope scope = (CoroutineScope) obj;
        Continuation continuation = (Continuation) obj2;
        switch (kind) {
            case 0:
                return ((DownloadCoroutine) create(scope, continuation)).invokeSuspend(Unit.INSTANCE);
            default:
                return ((DownloadCoroutine) create(scope, continuation)).invokeSuspend(Unit.INSTANCE);
        }
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        switch (kind) {
            case 0:
                return new DownloadCoroutine(0, continuation, url);
            default:
                return new DownloadCoroutine(1, continuation, url);
        }
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        String url = this.url;
        switch (kind) {
            case 0:
                {
                    // Rethrows a failed resume value before any network work starts.
                    ResultKt.throwOnFailure(obj);
                    List entries = DirectSpeedProbe.getTunnelPrefixes();
                    return DirectSpeedProbe.measureUrl(url);
                }
            default:
                {
                    ResultKt.throwOnFailure(obj);
                    List entries = DirectSpeedProbe.getTunnelPrefixes();
                    // Throws if url is null before the range probe is started.
                    Intrinsics.checkNotNullParameter(url, "url");
                    // 2097152 is 2 × 1024 × 1024; what each of these fixed arguments means is
                    // decided by measureRange.
                    return DirectSpeedProbe.measureRange(url, 2097152, 45000, false, null);
                }
        }
    }
}

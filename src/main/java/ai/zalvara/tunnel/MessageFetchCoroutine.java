package ai.zalvara.tunnel;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import kotlin.text.StringsKt;
import kotlinx.coroutines.CoroutineScope;

/**
 * kind 0 fetches support messages, and any other kind fetches broadcasts. Both read cursor.element
 * when the body runs, not when the instance is created.
 */
public final class MessageFetchCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    public Object scope;
    public final int kind;
    public final String token;
    public final Ref.LongRef cursor;

    public MessageFetchCoroutine(String token, Ref.LongRef cursor, Continuation completion, int kind) {
        super(2, completion);
        this.kind = kind;
        this.token = token;
        this.cursor = cursor;
    }

    @Override
    public final Continuation create(Object obj, Continuation completion) {
        // The copy keeps kind, token and cursor, so the new instance takes the same branch.
        switch (kind) {
            case 0: {
                MessageFetchCoroutine continuation = new MessageFetchCoroutine(token, cursor, completion, 0);
                continuation.scope = obj;
                return continuation;
            }
            default: {
                MessageFetchCoroutine continuation = new MessageFetchCoroutine(token, cursor, completion, 1);
                continuation.scope = obj;
                return continuation;
            }
        }
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        CoroutineScope coroutineScope = (CoroutineScope) obj;
        Continuation continuation = (Continuation) obj2;
        switch (kind) {
            case 0:
                return ((MessageFetchCoroutine) create(coroutineScope, continuation)).invokeSuspend(Unit.INSTANCE);
            default:
                return ((MessageFetchCoroutine) create(coroutineScope, continuation)).invokeSuspend(Unit.INSTANCE);
        }
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        switch (kind) {
            case 0: {
                // This check sits outside the try, so a failed resume value still throws instead
                // of becoming null.
                ResultKt.throwOnFailure(obj);
                Object outcome;
                try {
                    // A fresh client is built on every run, and the base URL loses any trailing
                    // slash.
                    ControlPlaneClient client = ControlPlaneClient.fromBuildConfig();
                    long seq = cursor.element;
                    Intrinsics.checkNotNullParameter(token, "token");
                    // For seq 42 the path is /v1/support/messages?after_seq=42.
                    outcome = NetUtils.unwrapSupportMessages(ControlPlaneClient.request(client, "GET", "/v1/support/messages?after_seq=" + seq, token, null, null, null, 112));
                } catch (Throwable e) {
                    outcome = ResultKt.createFailure(e);
                }
                // Any failure while building the client, requesting or unwrapping yields null
                // rather than an exception.
                return !(outcome instanceof Result.Failure) ? outcome : null;
            }
            default: {
                ResultKt.throwOnFailure(obj);
                Object outcome;
                try {
                    outcome = NetUtils.unwrapMessages(ControlPlaneClient.fromBuildConfig().broadcasts(token, cursor.element));
                } catch (Throwable e) {
                    outcome = ResultKt.createFailure(e);
                }
                return !(outcome instanceof Result.Failure) ? outcome : null;
            }
        }
    }
}

/*
 * Runs one of four account or support calls for a MainActivity, chosen by stage, and returns the
 * outcome as the coroutine result. Each stage first rethrows a failed resume value and then reads
 * the install token from AccountStore. Stages 0 and 3 make GET requests to the support endpoints
 * through ControlPlaneClient. Exceptions from these calls are caught and wrapped as
 * Result.Failure, which the stages handle in different ways: dropped to null, logged and returned,
 * or passed on inside a Pair. create copies activity and stage into a new instance and stores the
 * scope it receives.
 */
package ai.zalvara.tunnel;

import android.content.Context;
import android.content.SharedPreferences;
import kotlin.Pair;
import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlin.text.StringsKt;

/**
 * Support coroutine bodies selected by stage: 0 fetches the unread state
 * (clearing a pending read mark first), 1 loads the install token, 2 refreshes
 * the account, 3 fetches the support thread.
 */
public final class SupportCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    /**
     * Set by create after construction; invokeSuspend never reads it.
     */
    public Object scope;
    public final int stage;
    public final MainActivity activity;

    public SupportCoroutine(MainActivity activity, Continuation completion, int stage) {
        super(2, completion);
        this.stage = stage;
        this.activity = activity;
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        // Builds a fresh instance and runs its body once with Unit, returning whatever that stage
        // yields rather than Unit.
        return ((SupportCoroutine) create(scope, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation create(Object scope, Continuation completion) {
        SupportCoroutine coroutine = new SupportCoroutine(activity, completion, stage);
        coroutine.scope = scope;
        return coroutine;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        int stage = this.stage;
        // Stays null unless a stage assigns it, so it serves as the null return for stages 0, 1
        // and 3.
        Object value = null;
        MainActivity activity = this.activity;
        switch (stage) {
            case 0:
                {
                    ResultKt.throwOnFailure(result);
                    String token = AccountStore.loadInstallToken(activity);
                    // Without a token, stage 0 makes no call at all and returns null.
                    if (token != null) {
                        ControlPlaneClient client = ControlPlaneClient.fromBuildConfig();
                        SharedPreferences readState = activity.getSharedPreferences("support_read", Context.MODE_PRIVATE);
                        // The pending read mark is sent before the unread request. The flag is
                        // cleared only when the mark did not yield Result.Failure, so a failed mark
                        // is sent again on the next run.
                        if (readState.getBoolean("pending", false)) {
                            Object marked;
                            try {
                                marked = client.markSupportRead(token, 0L, 0L);
                            } catch (Throwable e) {
                                marked = ResultKt.createFailure(e);
                            }
                            if (!(marked instanceof Result.Failure)) {
                                SharedPreferences clearedState = activity.getSharedPreferences("support_read", Context.MODE_PRIVATE);
                                clearedState.edit().putBoolean("pending", false).commit();
                            }
                        }
                        Object unread;
                        try {
                            unread = ControlPlaneClient.request(client, "GET", "/v1/support/unread", token, null,
                                    null, null, 112);
                        } catch (Throwable e) {
                            unread = ResultKt.createFailure(e);
                        }
                        // A Result.Failure result leaves value null, so callers get null both for a
                        // missing token and for a failed request.
                        if (!(unread instanceof Result.Failure)) {
                            value = unread;
                        }
                        // The cast means a successful reply must be a String; any other type
                        // throws ClassCastException here.
                        value = (String) value;
                    }
                    return value;
                }
            case 1:
                {
                    ResultKt.throwOnFailure(result);
                    Object token;
                    try {
                        token = AccountStore.loadInstallToken(activity);
                    } catch (Throwable e) {
                        token = ResultKt.createFailure(e);
                    }
                    // Returns the token, or null when loading it yielded Result.Failure.
                    return !(token instanceof Result.Failure) ? token : value;
                }
            case 2:
                {
                    ResultKt.throwOnFailure(result);
                    Object refreshed;
                    try {
                        refreshed = AccountStore.loadOrRefresh(activity, true);
                    } catch (Throwable e) {
                        refreshed = ResultKt.createFailure(e);
                    }
                    // A failure is logged, but the outcome is still returned either way.
                    Throwable error = refreshed instanceof Result.Failure ? ((Result.Failure) refreshed).exception : null;
                    if (error != null) {
                        AppUtils.logError(activity, "tap refresh", error);
                    }
                    return refreshed;
                }
            default:
                {
                    ResultKt.throwOnFailure(result);
                    String token = AccountStore.loadInstallToken(activity);
                    // Without a token, refresh the account once and read it again.
                    if (token == null) {
                        // A failed refresh is swallowed, because the createFailure value is
                        // discarded. The second token read below then decides whether the thread
                        // is fetched.
                        try {
                            AccountStore.loadOrRefresh(activity, true);
                        } catch (Throwable e) {
                            ResultKt.createFailure(e);
                        }
                        token = AccountStore.loadInstallToken(activity);
                    }
                    // If neither read finds a token, no thread request is made and null is
                    // returned.
                    if (token != null) {
                        Object thread;
                        try {
                            thread = ControlPlaneClient.request(
                                    ControlPlaneClient.fromBuildConfig(),
                                    "GET", "/v1/support/thread", token, null, null, null, 112);
                        } catch (Throwable e) {
                            thread = ResultKt.createFailure(e);
                        }
                        Object threadResult = thread;
                        // The second element is the raw request outcome, which may be a
                        // Result.Failure, so callers must check it before using the thread.
                        value = new Pair(token, threadResult);
                    }
                    return value;
                }
        }
    }
}

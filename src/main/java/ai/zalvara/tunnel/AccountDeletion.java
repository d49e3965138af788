/*
 * Runs one of two background account tasks as a coroutine body chosen by mode. Mode 0 sends DELETE
 * /v1/account with the token and yields a Boolean success; any other mode marks support messages
 * read and, on success, clears the pending flag in the support_read preferences. invoke first
 * calls create, which builds a fresh instance with the same mode, activity and token, then runs
 * invokeSuspend on that instance with Unit. Neither branch suspends, so invokeSuspend finishes in
 * one pass.
 */
package ai.zalvara.tunnel;

import android.content.Context;
import android.content.SharedPreferences;
import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlin.text.StringsKt;
import kotlinx.coroutines.CoroutineScope;

/**
 * Mode 0 deletes the account and reports whether it succeeded; mode 1 fetches the
 * support state and clears the pending unread flag on success.
 */
public final class AccountDeletion extends SuspendLambda implements Function2<Object, Object, Object> {
    /**
     * Holds the object given to create, the coroutine scope, and is set only on the copy that
     * create returns; invokeSuspend never reads it.
     */
    public Object result;
    public final int mode;
    public final String token;
    public final MainActivity activity;

    public AccountDeletion(int mode, MainActivity activity, Continuation continuation, String token) {
        super(2, continuation);
        this.mode = mode;
        this.token = token;
        this.activity = activity;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        // Mode 0 hands back invokeSuspend's Boolean result, while the default branch discards that
        // result and returns Unit.
        switch (this.mode) {
            case 0:
                return ((AccountDeletion) create((CoroutineScope) obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
            default:
                AccountDeletion v = (AccountDeletion) create((CoroutineScope) obj, (Continuation) obj2);
                Unit unit = Unit.INSTANCE;
                v.invokeSuspend(unit);
                return unit;
        }
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        switch (this.mode) {
            case 0:
                AccountDeletion deletion = new AccountDeletion(0, this.activity, continuation, this.token);
                deletion.result = obj;
                return deletion;
            default:
                AccountDeletion deletion2 = new AccountDeletion(1, this.activity, continuation, this.token);
                deletion2.result = obj;
                return deletion2;
        }
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        MainActivity activity = this.activity;
        switch (this.mode) {
            case 0: {
                // Rethrows if the coroutine was resumed with a failure; invoke passes Unit, so
                // this check passes on the first run.
                ResultKt.throwOnFailure(obj);
                Object outcome;
                try {
                    // The request outcome can be a Result.Failure as well as a thrown exception,
                    // so both paths land in outcome and one instanceof check covers them.
                    outcome = ControlPlaneClient.request(ControlPlaneClient.fromBuildConfig(), "DELETE", "/v1/account", this.token, null, null, null, 112);
                } catch (Throwable e) {
                    outcome = ResultKt.createFailure(e);
                }
                Throwable error = outcome instanceof Result.Failure ? ((Result.Failure) outcome).exception : null;
                if (error != null) {
                    AppUtils.logError(activity, "delete account", error);
                }
                // Any Throwable from request becomes a Failure, is logged under "delete account",
                // and makes the result false; any other outcome makes it true.
                return !(outcome instanceof Result.Failure);
            }
            default: {
                ResultKt.throwOnFailure(obj);
                Object outcome;
                try {
                    outcome = ControlPlaneClient.fromBuildConfig().markSupportRead(this.token, 0L, 0L);
                } catch (Throwable e) {
                    outcome = ResultKt.createFailure(e);
                }
                // Only a successful call clears the flag; on failure the preference is left
                // untouched and nothing is logged.
                if (!(outcome instanceof Result.Failure)) {
                    SharedPreferences sharedPreferences = activity.getSharedPreferences("support_read", Context.MODE_PRIVATE);
                    // commit writes synchronously on the calling thread and returns a success
                    // Boolean, which is ignored here.
                    sharedPreferences.edit().putBoolean("pending", false).commit();
                }
                return Unit.INSTANCE;
            }
        }
    }
}

/*
 * Coroutine body that reports support messages as read to the control plane. invoke builds a fresh
 * copy through create, which stores the coroutine scope, and runs invokeSuspend once with Unit.
 * Both kind values run identical steps and return the markSupportRead result, or a Result.Failure
 * holding anything thrown while the client is built or called.
 */
package ai.zalvara.tunnel;

import android.content.Context;
import android.content.SharedPreferences;
import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.text.StringsKt;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import kotlinx.coroutines.CoroutineScope;

/**
 * Reports support messages as read. The pending flag is cleared only when the call succeeds.
 */
public final class SupportPendingSync extends SuspendLambda implements Function2<Object, Object, Object> {
    /**
     * Set only by create on the new copy; the constructor leaves it null.
     */
    public Object scope;
    public final int kind;
    public final String deviceKey;
    /**
     * Shared mutable holders: their element values are read when the body runs, not when the task
     * is built, so updates made before it runs are the ones sent.
     */
    public final Ref.LongRef primaryInfo;
    public final Ref.LongRef secondaryInfo;
    public final MainActivity activity;

    /**
     * super(2, ...) declares a two-argument lambda, matching invoke(scope, continuation).
     */
    public SupportPendingSync(String deviceKey, Ref.LongRef primaryInfo, Ref.LongRef secondaryInfo, MainActivity activity, Continuation continuation, int kind) {
        super(2, continuation);
        this.kind = kind;
        this.deviceKey = deviceKey;
        this.primaryInfo = primaryInfo;
        this.secondaryInfo = secondaryInfo;
        this.activity = activity;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        switch (kind) {
            case 0:
                // Both branches do the same: each call gets a new instance, so its scope and
                // continuation stay separate from this one's.
                return ((SupportPendingSync) create((CoroutineScope) obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
            default:
                return ((SupportPendingSync) create((CoroutineScope) obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
        }
    }

    @Override
    public final Continuation create(Object value, Continuation continuation) {
        switch (kind) {
            case 0:
                // The copy keeps kind, so it runs the same branch of invokeSuspend.
                SupportPendingSync supportPendingSync = new SupportPendingSync(deviceKey, primaryInfo, secondaryInfo, activity, continuation, 0);
                supportPendingSync.scope = value;
                return supportPendingSync;
            default:
                SupportPendingSync supportPendingSync2 = new SupportPendingSync(deviceKey, primaryInfo, secondaryInfo, activity, continuation, 1);
                supportPendingSync2.scope = value;
                return supportPendingSync2;
        }
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        switch (kind) {
            case 0:
                // Rethrows if the coroutine was resumed with a failure, before any network work.
                ResultKt.throwOnFailure(obj);
                CoroutineScope coroutineScope = (CoroutineScope) this.scope;
                String str = this.deviceKey;
                Ref.LongRef primaryServer = this.primaryInfo;
                Ref.LongRef secondaryServer = this.secondaryInfo;
                Context context = this.activity;
                Object result;
                String key = BuildConfig.CONTROL_PLANE_PUBLIC_KEY;
                try {
                    // A failed call is caught and turned into a result value. The Result.Failure check below
                    // treats that value as failure.
                    result = new ControlPlaneClient(StringsKt.trimEnd(BuildConfig.CONTROL_PLANE_BASE_URL, '/'), Base64Utils.presentCodec.decode(key, 0, key.length()), null, null, null, null, 60).markSupportRead(str, primaryServer.element, secondaryServer.element);
                } catch (Throwable th) {
                    result = ResultKt.createFailure(th);
                }
                if (!(result instanceof Result.Failure)) {
                    // The pending flag is cleared only when the result is not a Result.Failure. commit
                    // writes synchronously, before the result is returned.
                    SharedPreferences sharedPref = context.getSharedPreferences("support_read", Context.MODE_PRIVATE);
                    // This check and the write below run outside the try, so an error here
                    // propagates instead of being returned as a failure.
                    Intrinsics.checkNotNullExpressionValue(sharedPref, "getSharedPreferences(...)");
                    sharedPref.edit().putBoolean("pending", false).commit();
                }
                return result;
            default:
                // Same steps as kind 0; a change to one branch must be copied to the other to keep
                // the kinds alike.
                ResultKt.throwOnFailure(obj);
                CoroutineScope coroutineScope2 = (CoroutineScope) this.scope;
                String str3 = this.deviceKey;
                Ref.LongRef primaryServer2 = this.primaryInfo;
                Ref.LongRef secondaryServer2 = this.secondaryInfo;
                Context context2 = this.activity;
                Object result2;
                String key2 = BuildConfig.CONTROL_PLANE_PUBLIC_KEY;
                try {
                    result2 = new ControlPlaneClient(StringsKt.trimEnd(BuildConfig.CONTROL_PLANE_BASE_URL, '/'), Base64Utils.presentCodec.decode(key2, 0, key2.length()), null, null, null, null, 60).markSupportRead(str3, primaryServer2.element, secondaryServer2.element);
                } catch (Throwable th2) {
                    result2 = ResultKt.createFailure(th2);
                }
                if (!(result2 instanceof Result.Failure)) {
                    SharedPreferences sharedPref2 = context2.getSharedPreferences("support_read", Context.MODE_PRIVATE);
                    Intrinsics.checkNotNullExpressionValue(sharedPref2, "getSharedPreferences(...)");
                    sharedPref2.edit().putBoolean("pending", false).commit();
                }
                return result2;
        }
    }
}

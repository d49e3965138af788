/*
 * Each run builds its own ControlPlaneClient from the base URL with trailing slashes removed and
 * the decoded public key. It then POSTs a JSON body with the code, using the token. Kind 0 goes to
 * /v1/redeem, kind 1 to /v1/auth/pair, and any other kind to /v1/account/pair-tv. An exception
 * from the request is turned into a Result.Failure. Otherwise the account is refreshed, any
 * refresh error is logged under a label for that kind, and the stored Params are copied into
 * activity.profile and activity.currentProfile. invokeSuspend has no suspension point, so one call
 * runs the whole request synchronously on the caller's thread.
 */
package ai.zalvara.tunnel;

import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;
import kotlinx.coroutines.CoroutineScope;

/** Sends one of three pairing requests, chosen by kind, then reloads the stored account. */
public final class PairingTask extends SuspendLambda implements Function2<Object, Object, Object> {
    public final MainActivity activity;
    public final String token;
    public final String code;
    public Object scope;
    /**
     * Only 0 and 1 get their own branch; every other value takes the default branch.
     */
    public final int kind;

    public PairingTask(MainActivity activity, String token, String code, Continuation continuation, int kind) {
        super(2, continuation);
        this.kind = kind;
        this.activity = activity;
        this.token = token;
        this.code = code;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        // Copies activity, token and code into a new instance with the given continuation and
        // records obj as scope. Kinds other than 0 and 1 are copied as 2, which still selects the
        // default branch.
        switch (kind) {
            case 0: {
                PairingTask pairingTask = new PairingTask(activity, token, code, continuation, 0);
                pairingTask.scope = obj;
                return pairingTask;
            }
            case 1: {
                PairingTask pairingTask2 = new PairingTask(activity, token, code, continuation, 1);
                pairingTask2.scope = obj;
                return pairingTask2;
            }
            default: {
                PairingTask pairingTask3 = new PairingTask(activity, token, code, continuation, 2);
                pairingTask3.scope = obj;
                return pairingTask3;
            }
        }
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        int i = this.kind;
        String str = this.code;
        MainActivity mainActivity = this.activity;
        switch (i) {
            case 0: {
                // If the resume value is a failure, this rethrows it before any request is sent.
                // invoke always passes Unit, so that path never throws here.
                ResultKt.throwOnFailure(obj);
                String str2 = this.token;
                try {
                    String strTrimEnd = StringsKt.trimEnd(BuildConfig.CONTROL_PLANE_BASE_URL, '/');
                    // Decodes the whole key string, from 0 to its length. No client is reused
                    // between runs.
                    ControlPlaneClient controlPlaneClient = new ControlPlaneClient(strTrimEnd, Base64Utils.presentCodec.decode(BuildConfig.CONTROL_PLANE_PUBLIC_KEY, 0, BuildConfig.CONTROL_PLANE_PUBLIC_KEY.length()), null, null, null, null, 60);
                    DeviceId deviceId = DeviceId.INSTANCE;
                    // Can return null. The body is then only {"code": ...}; otherwise
                    // installSignal is added next to the code.
                    String familyMemberName = DeviceId.readAndroidId(mainActivity);
                    // Only kind 0 rejects a null code before building the body.
                    Intrinsics.checkNotNullParameter(str, "code");
                    JSONObject jSONObjectPut = new JSONObject().put("code", str);
                    if (familyMemberName != null) {
                        jSONObjectPut.put("installSignal", familyMemberName);
                    }
                    // Whatever request returns is treated as success unless it is a
                    // Result.Failure. The catch wraps thrown errors into the same Failure shape,
                    // so the check below handles both cases.
                    Object objSend = ControlPlaneClient.request(controlPlaneClient, "POST", "/v1/redeem", str2, jSONObjectPut.toString(), null, null, 112);
                    obj = objSend;
                } catch (Throwable th) {
                    obj = ResultKt.createFailure(th);
                }
                // The account refresh and reload run only when obj is not a Result.Failure instance.
                if (!(obj instanceof Result.Failure)) {
                    Object p;
                    try {
                        // An exception here is caught and only logged. It never changes obj, so
                        // the request result is still returned even if the refresh fails.
                        p = AccountStore.loadOrRefresh(mainActivity, true);
                    } catch (Throwable th2) {
                        p = ResultKt.createFailure(th2);
                    }
                    Throwable thInvoke = p instanceof Result.Failure ? ((Result.Failure) p).exception : null;
                    if (thInvoke != null) {
                        AppUtils.logError(mainActivity, "refresh after redeem", thInvoke);
                    }
                    AtomicInteger atomicInteger = AccountStore.accountGeneration;
                    // Runs even when the refresh failed, so the activity picks up whatever Params
                    // are stored. A null result clears both profile and currentProfile.
                    Params accountInfo = AccountStore.loadParams(mainActivity);
                    mainActivity.profile = accountInfo;
                    mainActivity.currentProfile = accountInfo == null ? null : accountInfo.profile;
                }
                // Returns the request result, not the refresh outcome.
                return obj;
            }
            // Same flow as kind 0, except the body holds only the code and a refresh error is
            // logged as "refresh after pair".
            case 1: {
                ResultKt.throwOnFailure(obj);
                String str3 = this.token;
                try {
                    String strTrimEnd2 = StringsKt.trimEnd(BuildConfig.CONTROL_PLANE_BASE_URL, '/');
                    obj = ControlPlaneClient.request(new ControlPlaneClient(strTrimEnd2, Base64Utils.presentCodec.decode(BuildConfig.CONTROL_PLANE_PUBLIC_KEY, 0, BuildConfig.CONTROL_PLANE_PUBLIC_KEY.length()), null, null, null, null, 60), "POST", "/v1/auth/pair", str3, new JSONObject().put("code", str).toString(), null, null, 112);
                } catch (Throwable th3) {
                    obj = ResultKt.createFailure(th3);
                }
                if (!(obj instanceof Result.Failure)) {
                    Object p2;
                    try {
                        p2 = AccountStore.loadOrRefresh(mainActivity, true);
                    } catch (Throwable th4) {
                        p2 = ResultKt.createFailure(th4);
                    }
                    Throwable thInvoke2 = p2 instanceof Result.Failure ? ((Result.Failure) p2).exception : null;
                    if (thInvoke2 != null) {
                        AppUtils.logError(mainActivity, "refresh after pair", thInvoke2);
                    }
                    AtomicInteger atomicInteger2 = AccountStore.accountGeneration;
                    Params accountInfo2 = AccountStore.loadParams(mainActivity);
                    mainActivity.profile = accountInfo2;
                    mainActivity.currentProfile = accountInfo2 == null ? null : accountInfo2.profile;
                }
                return obj;
            }
            // Same flow for every other kind: POST to /v1/account/pair-tv, with a refresh error
            // logged as "refresh after TV pair".
            default: {
                ResultKt.throwOnFailure(obj);
                String str4 = this.token;
                try {
                    String strTrimEnd3 = StringsKt.trimEnd(BuildConfig.CONTROL_PLANE_BASE_URL, '/');
                    obj = ControlPlaneClient.request(new ControlPlaneClient(strTrimEnd3, Base64Utils.presentCodec.decode(BuildConfig.CONTROL_PLANE_PUBLIC_KEY, 0, BuildConfig.CONTROL_PLANE_PUBLIC_KEY.length()), null, null, null, null, 60), "POST", "/v1/account/pair-tv", str4, new JSONObject().put("code", str).toString(), null, null, 112);
                } catch (Throwable th5) {
                    obj = ResultKt.createFailure(th5);
                }
                if (!(obj instanceof Result.Failure)) {
                    Object p3;
                    try {
                        p3 = AccountStore.loadOrRefresh(mainActivity, true);
                    } catch (Throwable th6) {
                        p3 = ResultKt.createFailure(th6);
                    }
                    Throwable thInvoke3 = p3 instanceof Result.Failure ? ((Result.Failure) p3).exception : null;
                    if (thInvoke3 != null) {
                        AppUtils.logError(mainActivity, "refresh after TV pair", thInvoke3);
                    }
                    AtomicInteger atomicInteger3 = AccountStore.accountGeneration;
                    Params accountInfo3 = AccountStore.loadParams(mainActivity);
                    mainActivity.profile = accountInfo3;
                    mainActivity.currentProfile = accountInfo3 == null ? null : accountInfo3.profile;
                }
                return obj;
            }
        }
    }

    /**
     * Every path through invokeSuspend returns obj, so this gives back the final request result
     * directly and never a suspended marker.
     */
    @Override
    public final Object invoke(Object obj, Object obj2) {
        switch (kind) {
            case 0:
                // All three branches are identical: obj must be a CoroutineScope and obj2 a
                // Continuation. A copy is made and run once with Unit.INSTANCE.
                return ((PairingTask) create((CoroutineScope) obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
            case 1:
                return ((PairingTask) create((CoroutineScope) obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
            default:
                return ((PairingTask) create((CoroutineScope) obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
        }
    }
}

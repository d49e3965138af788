package ai.zalvara.tunnel;

import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/** Sends one of three pairing requests, chosen by kind, then reloads the stored account. */
public final class PairingTask extends h2.f_2 implements o2.p_2 {
    public final MainActivity activity;
    public final String token;
    public final String code;
    public Object scope;
    /**
     * 0 posts to /v1/redeem, 1 to /v1/auth/pair, and any other value to /v1/account/pair-tv.
     */
    public final int kind;

    public PairingTask(MainActivity activity, String token, String code, f2.d continuation, int kind) {
        super(2, continuation);
        this.kind = kind;
        this.activity = activity;
        this.token = token;
        this.code = code;
    }

    /**
     * Copies activity, token and code into a fresh task and keeps obj as its scope. The branches
     * differ only in the kind literal, so a kind outside 0 to 2 becomes 2.
     */
    @Override
    public final f2.d h(f2.d continuation, Object obj) {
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
    public final Object i(Object obj) {
        int i = this.kind;
        String str = this.code;
        MainActivity mainActivity = this.activity;
        switch (i) {
            case 0: {
                a1.f_2.L(obj);
                String str2 = this.token;
                try {
                    String strTrimEnd = u2.f_2.M0("https://control-plane.example", '/');
                    ControlPlaneClient controlPlaneClient = new ControlPlaneClient(strTrimEnd, m2.c_2.b(Base64Utils.presentCodec, "cpPBv0CCqePD+Z+zkC4RDifSNZWBsmFl3qfl+G7Ao9w="), null, null, null, null, 60);
                    DeviceId deviceId = DeviceId.instance;
                    // May be null; installSignal is then left out, and the body carries only
                    // "code".
                    String familyMemberName = DeviceId.readAndroidId(mainActivity);
                    p2.h_2.e(str, "code");
                    JSONObject jSONObjectPut = new JSONObject().put("code", str);
                    if (familyMemberName != null) {
                        jSONObjectPut.put("installSignal", familyMemberName);
                    }
                    Object objSend = ControlPlaneClient.send(controlPlaneClient, "POST", "/v1/redeem", str2, jSONObjectPut.toString(), null, null, 112);
                    obj = objSend;
                } catch (Throwable th) {
                    obj = a1.f_2.p(th);
                }
                // The account refresh and reload run only when obj is not an a2.d instance.
                if (!(obj instanceof a2.d)) {
                    Object p;
                    try {
                        p = ProvisioningManager.loadOrRefresh(mainActivity, true);
                    } catch (Throwable th2) {
                        p = a1.f_2.p(th2);
                    }
                    // A refresh failure is only logged. It never changes obj, so the caller still
                    // sees the request result.
                    Throwable thInvoke = a2.e_2.a(p);
                    if (thInvoke != null) {
                        AppUtils.logError(mainActivity, "refresh after redeem", thInvoke);
                    }
                    AtomicInteger atomicInteger = ProvisioningManager.accountGeneration;
                    // The stored account is reloaded even after a failed refresh. With none
                    // stored, profile and currentProfile both become null.
                    AccountInfo accountInfo = ProvisioningManager.loadParams(mainActivity);
                    mainActivity.profile = accountInfo;
                    mainActivity.currentProfile = accountInfo == null ? null : accountInfo.profile;
                }
                // Wraps the request result, not the refresh outcome.
                return new a2.e_2(obj);
            }
            case 1: {
                a1.f_2.L(obj);
                String str3 = this.token;
                try {
                    String strTrimEnd2 = u2.f_2.M0("https://control-plane.example", '/');
                    // Same flow as kind 0 but without installSignal; only the path and the log
                    // label differ.
                    obj = ControlPlaneClient.send(new ControlPlaneClient(strTrimEnd2, m2.c_2.b(Base64Utils.presentCodec, "cpPBv0CCqePD+Z+zkC4RDifSNZWBsmFl3qfl+G7Ao9w="), null, null, null, null, 60), "POST", "/v1/auth/pair", str3, new JSONObject().put("code", str).toString(), null, null, 112);
                } catch (Throwable th3) {
                    obj = a1.f_2.p(th3);
                }
                if (!(obj instanceof a2.d)) {
                    Object p2;
                    try {
                        p2 = ProvisioningManager.loadOrRefresh(mainActivity, true);
                    } catch (Throwable th4) {
                        p2 = a1.f_2.p(th4);
                    }
                    Throwable thInvoke2 = a2.e_2.a(p2);
                    if (thInvoke2 != null) {
                        AppUtils.logError(mainActivity, "refresh after pair", thInvoke2);
                    }
                    AtomicInteger atomicInteger2 = ProvisioningManager.accountGeneration;
                    AccountInfo accountInfo2 = ProvisioningManager.loadParams(mainActivity);
                    mainActivity.profile = accountInfo2;
                    mainActivity.currentProfile = accountInfo2 == null ? null : accountInfo2.profile;
                }
                return new a2.e_2(obj);
            }
            default: {
                a1.f_2.L(obj);
                String str4 = this.token;
                try {
                    String strTrimEnd3 = u2.f_2.M0("https://control-plane.example", '/');
                    // Same flow again, posting to /v1/account/pair-tv.
                    obj = ControlPlaneClient.send(new ControlPlaneClient(strTrimEnd3, m2.c_2.b(Base64Utils.presentCodec, "cpPBv0CCqePD+Z+zkC4RDifSNZWBsmFl3qfl+G7Ao9w="), null, null, null, null, 60), "POST", "/v1/account/pair-tv", str4, new JSONObject().put("code", str).toString(), null, null, 112);
                } catch (Throwable th5) {
                    obj = a1.f_2.p(th5);
                }
                if (!(obj instanceof a2.d)) {
                    Object p3;
                    try {
                        p3 = ProvisioningManager.loadOrRefresh(mainActivity, true);
                    } catch (Throwable th6) {
                        p3 = a1.f_2.p(th6);
                    }
                    Throwable thInvoke3 = a2.e_2.a(p3);
                    if (thInvoke3 != null) {
                        AppUtils.logError(mainActivity, "refresh after TV pair", thInvoke3);
                    }
                    AtomicInteger atomicInteger3 = ProvisioningManager.accountGeneration;
                    AccountInfo accountInfo3 = ProvisioningManager.loadParams(mainActivity);
                    mainActivity.profile = accountInfo3;
                    mainActivity.currentProfile = accountInfo3 == null ? null : accountInfo3.profile;
                }
                return new a2.e_2(obj);
            }
        }
    }

    @Override
    public final Object b(Object obj, Object obj2) {
        switch (kind) {
            case 0:
                // All three branches are identical: obj must be a v2.s_2 and obj2 an f2.d. A copy
                // is made and run once with a2.i_2.a.
                return ((PairingTask) h((f2.d) obj2, (v2.s_2) obj)).i(a2.i_2.a);
            case 1:
                return ((PairingTask) h((f2.d) obj2, (v2.s_2) obj)).i(a2.i_2.a);
            default:
                return ((PairingTask) h((f2.d) obj2, (v2.s_2) obj)).i(a2.i_2.a);
        }
    }
}

package ai.zalvara.tunnel;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reports support messages as read. The pending flag is cleared only when the call succeeds.
 */
public final class SupportPendingSync extends h2.f_2 implements o2.p_2 {
    public Object scope;
    public final int kind;
    public final String deviceKey;
    public final p2.l_2 primaryInfo;
    public final p2.l_2 secondaryInfo;
    public final MainActivity activity;

    public SupportPendingSync(String deviceKey, p2.l_2 primaryInfo, p2.l_2 secondaryInfo, MainActivity activity, f2.d continuation, int kind) {
        super(2, continuation);
        this.kind = kind;
        this.deviceKey = deviceKey;
        this.primaryInfo = primaryInfo;
        this.secondaryInfo = secondaryInfo;
        this.activity = activity;
    }

    @Override
    public final Object b(Object obj, Object obj2) {
        // Both kinds run the same code. Kind only decides which kind the new copy gets.
        switch (kind) {
            case 0:
                return ((SupportPendingSync) h((f2.d) obj2, (v2.s_2) obj)).i(a2.i_2.a);
            default:
                return ((SupportPendingSync) h((f2.d) obj2, (v2.s_2) obj)).i(a2.i_2.a);
        }
    }

    @Override
    public final f2.d h(f2.d continuation, Object value) {
        switch (kind) {
            case 0:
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
    public final Object i(Object obj) {
        switch (kind) {
            case 0:
                a1.f_2.L(obj);
                v2.s_2 coroutineScope = (v2.s_2) this.scope;
                String str = this.deviceKey;
                p2.l_2 primaryServer = this.primaryInfo;
                p2.l_2 secondaryServer = this.secondaryInfo;
                Context context = this.activity;
                Object result;
                try {
                    // A failed call is caught and turned into a result value. The a2.d check below
                    // treats that value as failure.
                    result = new ApiRequest(u2.f_2.M0("https://api.service.example", '/'), m2.c_2.b(ApiConfig.decoder, "cpPBv0CCqePD+Z+zkC4RDifSNZWBsmFl3qfl+G7Ao9w="), null, null, null, null, 60).markSupportRead(str, primaryServer.d, secondaryServer.d);
                } catch (Throwable th) {
                    result = a1.f_2.p(th);
                }
                if (!(result instanceof a2.d)) {
                    // The pending flag is cleared only when the result is not an a2.d. commit
                    // writes synchronously, before the result is returned.
                    SharedPreferences sharedPref = context.getSharedPreferences("support_read", 0);
                    p2.h_2.d(sharedPref, "getSharedPreferences(...)");
                    sharedPref.edit().putBoolean("pending", false).commit();
                }
                // Success and failure are both wrapped and returned, not thrown.
                return new a2.e_2(result);
            default:
                // Same steps as kind 0.
                a1.f_2.L(obj);
                v2.s_2 coroutineScope2 = (v2.s_2) this.scope;
                String str3 = this.deviceKey;
                p2.l_2 primaryServer2 = this.primaryInfo;
                p2.l_2 secondaryServer2 = this.secondaryInfo;
                Context context2 = this.activity;
                Object result2;
                try {
                    result2 = new ApiRequest(u2.f_2.M0("https://api.service.example", '/'), m2.c_2.b(ApiConfig.decoder, "cpPBv0CCqePD+Z+zkC4RDifSNZWBsmFl3qfl+G7Ao9w="), null, null, null, null, 60).markSupportRead(str3, primaryServer2.d, secondaryServer2.d);
                } catch (Throwable th2) {
                    result2 = a1.f_2.p(th2);
                }
                if (!(result2 instanceof a2.d)) {
                    SharedPreferences sharedPref2 = context2.getSharedPreferences("support_read", 0);
                    p2.h_2.d(sharedPref2, "getSharedPreferences(...)");
                    sharedPref2.edit().putBoolean("pending", false).commit();
                }
                return new a2.e_2(result2);
        }
    }
}

package ai.zalvara.tunnel;

import android.content.SharedPreferences;

/**
 * Support coroutine bodies selected by stage: 0 fetches the unread state
 * (clearing a pending read mark first), 1 loads the install token, 2 refreshes
 * the account, 3 fetches the support thread.
 */
public final class SupportCoroutine extends h2.f_2 implements o2.p_2 {
    public Object scope;
    public final int stage;
    public final MainActivity activity;

    public SupportCoroutine(MainActivity activity, f2.d completion, int stage) {
        super(2, completion);
        this.stage = stage;
        this.activity = activity;
    }

    @Override
    public final Object b(Object scope, Object completion) {
        return ((SupportCoroutine) h((f2.d) completion, scope)).i(a2.i_2.a);
    }

    @Override
    public final f2.d h(f2.d completion, Object scope) {
        // Each start gets its own instance with the same stage and activity, so scope is never
        // shared.
        SupportCoroutine coroutine = new SupportCoroutine(activity, completion, stage);
        coroutine.scope = scope;
        return coroutine;
    }

    @Override
    public final Object i(Object result) {
        int stage = this.stage;
        Object value = null;
        MainActivity activity = this.activity;
        switch (stage) {
            case 0:
                {
                    a1.f_2.L(result);
                    String token = ProvisioningManager.loadInstallToken(activity);
                    // Without a token, stage 0 returns null and makes no network call.
                    if (token != null) {
                        ControlPlaneClient client = new ControlPlaneClient(u2.f_2.M0("https://cp.tunnel.example", '/'),
                                m2.c_2.b(PubkeyCodec.INSTANCE, "cpPBv0CCqePD+Z+zkC4RDifSNZWBsmFl3qfl+G7Ao9w="), null, null,
                                null, null, 60);
                        SharedPreferences readState = activity.getSharedPreferences("support_read", 0);
                        // The pending read mark is sent before the unread request. The flag is
                        // cleared only when the mark did not yield a2.d, so a failed mark is sent
                        // again on the next run.
                        if (readState.getBoolean("pending", false)) {
                            Object marked;
                            try {
                                marked = client.markSupportRead(token, 0L, 0L);
                            } catch (Throwable e) {
                                marked = a1.f_2.p(e);
                            }
                            if (!(marked instanceof a2.d)) {
                                SharedPreferences clearedState = activity.getSharedPreferences("support_read", 0);
                                // commit writes synchronously and its boolean result is ignored.
                                clearedState.edit().putBoolean("pending", false).commit();
                            }
                        }
                        Object unread;
                        try {
                            unread = ControlPlaneClient.request$default(client, "GET", "/v1/support/unread", token, null,
                                    null, null, 112);
                        } catch (Throwable e) {
                            unread = a1.f_2.p(e);
                        }
                        // An a2.d result leaves value null, so callers get null both for a missing
                        // token and for a failed request.
                        if (!(unread instanceof a2.d)) {
                            value = unread;
                        }
                        // value is either the String reply or null here.
                        value = (String) value;
                    }
                    return value;
                }
            case 1:
                {
                    a1.f_2.L(result);
                    Object token;
                    try {
                        token = ProvisioningManager.loadInstallToken(activity);
                    } catch (Throwable e) {
                        token = a1.f_2.p(e);
                    }
                    // Returns the token, or null when loading it yielded a2.d.
                    return !(token instanceof a2.d) ? token : value;
                }
            case 2:
                {
                    a1.f_2.L(result);
                    Object refreshed;
                    try {
                        refreshed = ProvisioningManager.loadOrRefresh(activity, true);
                    } catch (Throwable e) {
                        refreshed = a1.f_2.p(e);
                    }
                    // A failure is logged, but the outcome is still returned wrapped in a2.e_2
                    // either way.
                    Throwable error = a2.e_2.a(refreshed);
                    if (error != null) {
                        Diagnostics.logFailure(activity, "tap refresh", error);
                    }
                    return new a2.e_2(refreshed);
                }
            default:
                {
                    a1.f_2.L(result);
                    String token = ProvisioningManager.loadInstallToken(activity);
                    // Without a token, refresh the account once and read it again.
                    if (token == null) {
                        try {
                            // A refresh failure is ignored; the second token read decides.
                            ProvisioningManager.loadOrRefresh(activity, true);
                        } catch (Throwable e) {
                            a1.f_2.p(e);
                        }
                        token = ProvisioningManager.loadInstallToken(activity);
                    }
                    // Still no token returns null. Otherwise the result is a pair of the token and
                    // the wrapped thread result, which may hold the caught error's value.
                    if (token != null) {
                        Object thread;
                        try {
                            // A new client is built for each call, with the same base address and
                            // key as stage 0.
                            thread = ControlPlaneClient.request$default(
                                    new ControlPlaneClient(u2.f_2.M0("https://cp.tunnel.example", '/'),
                                            m2.c_2.b(PubkeyCodec.INSTANCE, "cpPBv0CCqePD+Z+zkC4RDifSNZWBsmFl3qfl+G7Ao9w="),
                                            null, null, null, null, 60),
                                    "GET", "/v1/support/thread", token, null, null, null, 112);
                        } catch (Throwable e) {
                            thread = a1.f_2.p(e);
                        }
                        a2.e_2 threadResult = new a2.e_2(thread);
                        value = new a2.c_2(token, threadResult);
                    }
                    return value;
                }
        }
    }
}

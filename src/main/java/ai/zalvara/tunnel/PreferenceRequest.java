/*
 * Builds one JSON body from router and deviceKey and POSTs it with the token through
 * ControlPlaneClient.request, with type choosing the endpoint. As a two-argument function, its
 * first argument must be a ControlPlaneClient and its second a String, or the casts fail.
 */
package ai.zalvara.tunnel;

import org.json.JSONException;
import org.json.JSONObject;

/** Sends a region preference (type 0) or a transport choice (any other type). */
public final class PreferenceRequest implements kotlin.jvm.functions.Function2 {
    public final int type;
    public final String router;
    public final String deviceKey;

    public PreferenceRequest(int type, String router, String deviceKey) {
        this.type = type;
        this.router = router;
        this.deviceKey = deviceKey;
    }

    @Override
    public final Object invoke(Object wire, Object token) {
        try {
            switch (this.type) {
                case 0:
                    ControlPlaneClient c = (ControlPlaneClient) wire;
                    String t = (String) token;
                    kotlin.jvm.internal.Intrinsics.checkNotNullParameter(c, "c");
                    kotlin.jvm.internal.Intrinsics.checkNotNullParameter(t, "t");
                    // A null router is written as JSONObject.NULL, so region is still sent as JSON
                    // null; a null deviceKey drops mode, since org.json removes a key put with
                    // null.
                    return ControlPlaneClient.request(c, "POST", "/v1/region-pref", t, new JSONObject().put("region", this.router == null ? JSONObject.NULL : this.router).put("mode", this.deviceKey).toString(), null, null, 112);
                default:
                    ControlPlaneClient c2 = (ControlPlaneClient) wire;
                    String t2 = (String) token;
                    kotlin.jvm.internal.Intrinsics.checkNotNullParameter(c2, "c");
                    kotlin.jvm.internal.Intrinsics.checkNotNullParameter(t2, "t");
                    // Non-zero types need a non-null router; a null one throws before any request.
                    kotlin.jvm.internal.Intrinsics.checkNotNullParameter(this.router, "transport");
                    JSONObject put = new JSONObject().put("transport", this.router);
                    String str = this.deviceKey;
                    // networkKey is added only for a non-empty deviceKey: type 1 with router "tcp"
                    // and deviceKey "" sends {"transport":"tcp"}.
                    if (str != null && str.length() != 0) {
                        put.put("networkKey", str);
                    }
                    return ControlPlaneClient.request(c2, "POST", "/v1/road-choice", t2, put.toString(), null, null, 112);
            }
        } catch (JSONException e) {
            // The checked JSON error is passed on unchanged.
            throw sneakyThrow(e);
        }
    }

    /**
     * The cast to T is erased, so the checked exception is thrown without being declared; nothing
     * is ever returned, and the RuntimeException return type only lets callers write throw.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}

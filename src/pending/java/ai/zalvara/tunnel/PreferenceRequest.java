package ai.zalvara.tunnel;

import org.json.JSONException;
import org.json.JSONObject;

/** Sends a region preference (type 0) or a transport choice (any other type). */
public final class PreferenceRequest implements o2.p_2 {
    public final int type;
    public final String router;
    public final String deviceKey;

    public PreferenceRequest(int type, String router, String deviceKey) {
        this.type = type;
        this.router = router;
        this.deviceKey = deviceKey;
    }

    @Override
    public final Object b(Object wire, Object token) {
        try {
            switch (this.type) {
                case 0:
                    ApiRequest c = (ApiRequest) wire;
                    String t = (String) token;
                    p2.h_2.e(c, "c");
                    p2.h_2.e(t, "t");
                    // A null router is sent as JSON null, not left out. A null mode drops the
                    // "mode" key, because JSONObject.put with a null value removes it.
                    return ApiRequest.doRequestDefault(c, "POST", "/v1/region-pref", t, new JSONObject().put("region", this.router == null ? JSONObject.NULL : this.router).put("mode", this.deviceKey).toString(), null, null, 112);
                default:
                    ApiRequest c2 = (ApiRequest) wire;
                    String t2 = (String) token;
                    p2.h_2.e(c2, "c");
                    p2.h_2.e(t2, "t");
                    p2.h_2.e(this.router, "transport");
                    JSONObject put = new JSONObject().put("transport", this.router);
                    String str = this.deviceKey;
                    // networkKey is sent only when it is non-null and non-empty.
                    if (str != null && str.length() != 0) {
                        put.put("networkKey", str);
                    }
                    return ApiRequest.doRequestDefault(c2, "POST", "/v1/road-choice", t2, put.toString(), null, null, 112);
            }
        } catch (JSONException e) {
            // The checked JSON error is passed on unchanged.
            throw sneakyThrow(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}

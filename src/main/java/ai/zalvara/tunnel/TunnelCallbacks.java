/*
 * A two-argument callback whose kind picks one action on a captured target. Kind 0 posts the
 * target string as a JSON mode to /v1/routing-mode through ControlPlaneClient.request. Kind 1 asks
 * the client to switch host to the target value. Any other kind logs a race event on the target
 * TunnelService, built from a transport candidate and a result string. The meaning and type of
 * both arguments depend on kind.
 */
package ai.zalvara.tunnel;

import org.json.JSONObject;

public final class TunnelCallbacks implements kotlin.jvm.functions.Function2 {
    public final int kind;
    public final Object target;

    public TunnelCallbacks(int i, Object obj) {
        this.kind = i;
        this.target = obj;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        try {
            int i = this.kind;
            Object obj3 = this.target;
            // Each branch casts according to kind, so a mismatched target or argument type throws
            // ClassCastException.
            switch (i) {
                case 0:
                    String mode = (String) obj3;
                    ControlPlaneClient apiRequest = (ControlPlaneClient) obj;
                    String token = (String) obj2;
                    return ControlPlaneClient.request(apiRequest, "POST", "/v1/routing-mode", token, new JSONObject().put("mode", mode).toString(), null, null, 112);
                case 1:
                    String value = (String) obj3;
                    ControlPlaneClient apiRequest2 = (ControlPlaneClient) obj;
                    String token2 = (String) obj2;
                    return apiRequest2.switchHost(token2, value);
                // Covers every kind other than 0 and 1, and returns Unit instead of a request
                // result.
                default:
                    TunnelService tunnelService = (TunnelService) obj3;
                    TransportCandidate transportCandidate = (TransportCandidate) obj;
                    String result = (String) obj2;
                    tunnelService.logEvent("race", ViewFactory.joinThreeStrings(transportCandidate.transport, ":", result), null, null);
                    return kotlin.Unit.INSTANCE;
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Rethrows checked exceptions (such as JSONException) without declaring them.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}

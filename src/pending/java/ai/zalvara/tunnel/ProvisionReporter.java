package ai.zalvara.tunnel;

import android.net.Network;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * One coroutine body serves three requests, chosen by state: 0 fetches notices, 1 posts a support
 * message and 2 reports the chosen exit. owner holds the scope for states 0 and 1 and the service
 * for state 2.
 */
public final class ProvisionReporter extends h2.f_2 implements o2.p_2 {
    public final int state;
    public Object owner;
    public final Object data;
    public final String token;

    public ProvisionReporter(ApiRequest apiRequest, String str, f2.d continuation) {
        super(2, continuation);
        this.state = 0;
        this.data = apiRequest;
        this.token = str;
    }

    /**
     * h creates a fresh instance for each run with the same state. States 0 and 1 put the given
     * obj into owner, while state 2 keeps the service there.
     */
    @Override
    public final f2.d h(f2.d continuation, Object obj) {
        switch (this.state) {
            case 0:
                ProvisionReporter provisionReporter = new ProvisionReporter((ApiRequest) this.data, this.token, continuation);
                provisionReporter.owner = obj;
                return provisionReporter;
            case 1:
                String str = (String) this.data;
                // Arguments are passed in constructor order (token, text), so token and data keep
                // their roles in the copy.
                ProvisionReporter provisionReporter2 = new ProvisionReporter(this.token, str, continuation);
                provisionReporter2.owner = obj;
                return provisionReporter2;
            default:
                return new ProvisionReporter((TunnelService) this.owner, (p2.m_2) this.data, this.token, continuation);
        }
    }

    @Override
    public final Object b(Object obj, Object obj2) {
        int i = this.state;
        v2.s_2 coroutineScope = (v2.s_2) obj;
        f2.d continuation = (f2.d) obj2;
        switch (i) {
            case 0:
                return ((ProvisionReporter) h(continuation, coroutineScope)).i(a2.i_2.a);
            case 1:
                return ((ProvisionReporter) h(continuation, coroutineScope)).i(a2.i_2.a);
            default:
                // State 2 always answers with unit. States 0 and 1 return whatever the body
                // returns.
                ProvisionReporter provisionReporter2 = (ProvisionReporter) h(continuation, coroutineScope);
                a2.i_2 unit2 = a2.i_2.a;
                provisionReporter2.i(unit2);
                return unit2;
        }
    }

    @Override
    public final Object i(Object obj) {
        switch (this.state) {
            case 0: {
                a1.f_2.L(obj);
                ApiRequest api = (ApiRequest) this.data;
                String token = this.token;
                Object result;
                try {
                    api.getClass();
                    p2.h_2.e(token, "token");
                    result = ApiRequest.send(api, "GET", "/v1/notices", token, null, null, null, 112);
                } catch (Throwable e) {
                    result = a1.f_2.p(e);
                }
                // A failed notices request yields null rather than throwing.
                return !(result instanceof a2.d) ? result : null;
            }
            case 1: {
                a1.f_2.L(obj);
                String token = this.token;
                String text = (String) this.data;
                Object result;
                try {
                    ApiRequest api = new ApiRequest(u2.f_2.M0("https://api.service.example", '/'),
                            m2.c_2.b(Codec.DEFAULT, "cpPBv0CCqePD+Z+zkC4RDifSNZWBsmFl3qfl+G7Ao9w="), null, null, null,
                            null, 60);
                    p2.h_2.e(token, "token");
                    p2.h_2.e(text, "text");
                    result = ApiRequest.send(api, "POST", "/v1/support/messages", token,
                            new JSONObject().put("text", text).toString(), null, null, 112);
                } catch (Throwable e) {
                    result = a1.f_2.p(e);
                }
                // Unlike state 0, a failure is not mapped to null. The captured result goes back
                // wrapped in a2.e_2.
                return new a2.e_2(result);
            }
            default: {
                a1.f_2.L(obj);
                TunnelService service = (TunnelService) this.owner;
                ExitChoice choice = (ExitChoice) ((p2.m_2) this.data).e;
                String host = choice.host;
                String road = choice.road;
                String clientId = service.clientId;
                String reason = this.token;
                j0.b_2 prefs = (j0.b_2) LaunchRegistry.securePrefs.get(service);
                String installToken = prefs.getString("install-token", null);
                // Without a stored install token nothing is reported and the call just returns
                // unit.
                if (installToken != null) {
                    ApiRequest boundApi = null;
                    Network network = ProvisionSupport.underlyingNetwork(service);
                    // boundApi stays null when there is no underlying network. The loop still
                    // reaches the default request in that case.
                    if (network != null) {
                        boundApi = new ApiRequest(u2.f_2.M0("https://api.service.example", '/'),
                                m2.c_2.b(Codec.DEFAULT, "cpPBv0CCqePD+Z+zkC4RDifSNZWBsmFl3qfl+G7Ao9w="),
                                new NetworkProbeTask(3, network), null, null, null, 56);
                    }
                    // The request bound to the underlying network is tried first, then the default one
                    ArrayList list = b2.l_2.U(new ApiRequest[]{boundApi,
                            new ApiRequest(u2.f_2.M0("https://api.service.example", '/'),
                                    m2.c_2.b(Codec.DEFAULT, "cpPBv0CCqePD+Z+zkC4RDifSNZWBsmFl3qfl+G7Ao9w="), null, null,
                                    null, null, 60)});
                    int size = list.size();
                    int index = 0;
                    Object result;
                    // Stops at the first request whose report succeeds. If every request fails,
                    // the loop ends at the list's size and nothing is saved.
                    do {
                        if (index >= size) {
                            break;
                        }
                        ApiRequest api = (ApiRequest) list.get(index);
                        index++;
                        try {
                            ProvisionParams params = ProvisionSupport.parseParams(
                                    api.reportChoice(installToken, host, road, clientId, reason),
                                    AccountStore.currentParams());
                            // Params are saved only after the report and the parsing both succeed.
                            // Any exception before this point skips the save.
                            prefs.edit().putString("params", params.toJson()).commit();
                            Log.i("Provisioning", "choice: reported " + host + "/" + road + " (" + reason + ")");
                            result = Boolean.TRUE;
                        } catch (Throwable e) {
                            result = a1.f_2.p(e);
                        }
                        Throwable error = a2.e_2.a(result);
                        if (error != null) {
                            // Only the exception class name is logged. The failure becomes FALSE,
                            // which moves the loop to the next request.
                            Log.d("Provisioning", "choice: not reported (" + error.getClass().getSimpleName() + ")");
                            result = Boolean.FALSE;
                        }
                    } while (!(Boolean) result);
                }
                return a2.i_2.a;
            }
        }
    }

    public ProvisionReporter(TunnelService tunnelService, p2.m_2 objectRef, String str, f2.d continuation) {
        super(2, continuation);
        this.state = 2;
        this.owner = tunnelService;
        this.data = objectRef;
        this.token = str;
    }

    public ProvisionReporter(String str, String str2, f2.d continuation) {
        super(2, continuation);
        this.state = 1;
        this.token = str;
        this.data = str2;
    }
}

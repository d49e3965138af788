/*
 * Runs one of three control-plane calls as a coroutine body, picked by state when built. State 0
 * fetches notices with the given client and token, state 1 posts a support message through the
 * default client, and state 2 reports a host and road choice and stores the returned parameters.
 * invoke calls create for a fresh copy and then runs invokeSuspend on it. Request failures are
 * caught rather than thrown.
 */
package ai.zalvara.tunnel;

import android.content.SharedPreferences;
import android.net.Network;
import android.util.Log;

import java.util.ArrayList;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import kotlin.text.StringsKt;
import kotlinx.coroutines.CoroutineScope;

import org.json.JSONObject;

public final class ProvisionReporter extends SuspendLambda implements Function2<Object, Object, Object> {
    /**
     * Fixed by the chosen constructor: the client one gives 0, the two-string one gives 1 and the
     * service one gives 2.
     */
    public final int state;
    /**
     * In states 0 and 1, create puts the coroutine scope here, while in state 2 it holds the
     * TunnelService whose choice is reported.
     */
    public Object owner;
    /**
     * Holds the client in state 0, the message text in state 1 and an ObjectRef to a HostRoadPair
     * in state 2.
     */
    public final Object data;
    /**
     * Holds the auth token in states 0 and 1, and in state 2 the reason that is sent with the
     * choice and logged.
     */
    public final String token;

    public ProvisionReporter(ControlPlaneClient apiRequest, String str, Continuation continuation) {
        super(2, continuation);
        this.state = 0;
        this.data = apiRequest;
        this.token = str;
    }

    /**
     * create makes a fresh instance for each run with the same state. States 0 and 1 put the given
     * obj into owner, while state 2 keeps the service there.
     */
    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        switch (this.state) {
            case 0:
                ProvisionReporter provisionReporter = new ProvisionReporter((ControlPlaneClient) this.data, this.token, continuation);
                provisionReporter.owner = obj;
                return provisionReporter;
            case 1:
                String str = (String) this.data;
                ProvisionReporter provisionReporter2 = new ProvisionReporter(this.token, str, continuation);
                provisionReporter2.owner = obj;
                return provisionReporter2;
            default:
                return new ProvisionReporter((TunnelService) this.owner, (Ref.ObjectRef) this.data, this.token, continuation);
        }
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        int i = this.state;
        CoroutineScope coroutineScope = (CoroutineScope) obj;
        Continuation continuation = (Continuation) obj2;
        switch (i) {
            case 0:
                // States 0 and 1 pass on whatever invokeSuspend returns, so callers receive the
                // request's value directly, while state 2 discards it and returns Unit.
                return ((ProvisionReporter) create(coroutineScope, continuation)).invokeSuspend(Unit.INSTANCE);
            case 1:
                return ((ProvisionReporter) create(coroutineScope, continuation)).invokeSuspend(Unit.INSTANCE);
            default:
                ProvisionReporter provisionReporter2 = (ProvisionReporter) create(coroutineScope, continuation);
                Unit unit2 = Unit.INSTANCE;
                provisionReporter2.invokeSuspend(unit2);
                return unit2;
        }
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        switch (this.state) {
            case 0: {
                ResultKt.throwOnFailure(obj);
                ControlPlaneClient api = (ControlPlaneClient) this.data;
                String token = this.token;
                Object result;
                try {
                    // getClass acts as the null check on the client before the request.
                    api.getClass();
                    Intrinsics.checkNotNullParameter(token, "token");
                    result = ControlPlaneClient.request(api, "GET", "/v1/notices", token, null, null, null, 112);
                } catch (Throwable e) {
                    result = ResultKt.createFailure(e);
                }
                // A captured failure becomes null, so callers see null rather than an exception.
                return !(result instanceof Result.Failure) ? result : null;
            }
            case 1: {
                ResultKt.throwOnFailure(obj);
                String token = this.token;
                String text = (String) this.data;
                Object result;
                try {
                    ControlPlaneClient api = ControlPlaneClient.fromBuildConfig();
                    Intrinsics.checkNotNullParameter(token, "token");
                    Intrinsics.checkNotNullParameter(text, "text");
                    result = ControlPlaneClient.request(api, "POST", "/v1/support/messages", token,
                            new JSONObject().put("text", text).toString(), null, null, 112);
                } catch (Throwable e) {
                    result = ResultKt.createFailure(e);
                }
                // Unlike state 0, a failure is not mapped to null. The captured result goes back
                // as it is.
                return result;
            }
            default: {
                ResultKt.throwOnFailure(obj);
                TunnelService service = (TunnelService) this.owner;
                // The choice is read from the ref when the body runs, not when the task is built,
                // so the ref must hold a non-null pair by then.
                HostRoadPair choice = (HostRoadPair) ((Ref.ObjectRef) this.data).element;
                String host = choice.host;
                String road = choice.road;
                String clientId = service.networkId;
                String reason = this.token;
                SharedPreferences prefs = DeviceKeys.INSTANCE.identityPrefs(service);
                String installToken = prefs.getString("install-token", null);
                // With no install token stored, nothing is sent and the body returns Unit at once.
                if (installToken != null) {
                    ControlPlaneClient boundApi = null;
                    Network network = AppUtils.activeNetwork(service);
                    if (network != null) {
                        // A second client is built only when an active network exists, using the
                        // base URL with trailing slashes trimmed and the decoded public key.
                        boundApi = new ControlPlaneClient(StringsKt.trimEnd(BuildConfig.CONTROL_PLANE_BASE_URL, '/'),
                                Base64Utils.presentCodec.decode(BuildConfig.CONTROL_PLANE_PUBLIC_KEY, 0, BuildConfig.CONTROL_PLANE_PUBLIC_KEY.length()),
                                new NetworkProbeTask(3, network), null, null, null, 56);
                    }
                    // The request bound to the underlying network is tried first, then the default one
                    ArrayList list = CollectionsKt.arrayListOf(new ControlPlaneClient[]{boundApi,
                            ControlPlaneClient.fromBuildConfig()});
                    // Trace: if the bound client fails and the default one succeeds, the loop ends
                    // with index 2 and TRUE. If both fail, the index check breaks out on the next
                    // pass and nothing is stored.
                    int size = list.size();
                    int index = 0;
                    Object result;
                    do {
                        if (index >= size) {
                            break;
                        }
                        ControlPlaneClient api = (ControlPlaneClient) list.get(index);
                        index++;
                        try {
                            // The reply to choose is parsed against the current time in seconds,
                            // and the parsed params replace the stored ones.
                            Params params = AppUtils.parseConfig(
                                    api.choose(installToken, host, road, clientId, reason),
                                    AccountStore.INSTANCE.nowSeconds());
                            // commit writes synchronously, so the new params are saved before
                            // success is logged.
                            prefs.edit().putString("params", params.toJson()).commit();
                            Log.i("Provisioning", "choice: reported " + host + "/" + road + " (" + reason + ")");
                            result = Boolean.TRUE;
                        } catch (Throwable e) {
                            result = ResultKt.createFailure(e);
                        }
                        // A failure is logged with only the exception's class name and turned into
                        // FALSE, which sends the loop on to the next client.
                        Throwable error = result instanceof Result.Failure ? ((Result.Failure) result).exception : null;
                        if (error != null) {
                            Log.d("Provisioning", "choice: not reported (" + error.getClass().getSimpleName() + ")");
                            result = Boolean.FALSE;
                        }
                    } while (!(Boolean) result);
                }
                // Unit is returned whether or not any client reported the choice.
                return Unit.INSTANCE;
            }
        }
    }

    public ProvisionReporter(TunnelService tunnelService, Ref.ObjectRef objectRef, String str, Continuation continuation) {
        super(2, continuation);
        this.state = 2;
        this.owner = tunnelService;
        this.data = objectRef;
        this.token = str;
    }

    public ProvisionReporter(String str, String str2, Continuation continuation) {
        super(2, continuation);
        this.state = 1;
        this.token = str;
        this.data = str2;
    }
}

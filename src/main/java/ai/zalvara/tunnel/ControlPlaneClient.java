/*
 * Talks to a control-plane HTTP API. Each public call builds a path and a JSON body and passes
 * through request and requestWithFailover to doRequest, which adds device and app headers, sends
 * the request and opens the signed response with verifyKey. The constructor expands a base URL
 * into an ordered host list. requestWithFailover races those hosts on daemon threads, tries the
 * ones that answered in turn, and turns to a second client from fallback when none answer. Server
 * refusals surface as CodedException and stop failover, while other errors move on to the next
 * host.
 */
package ai.zalvara.tunnel;

import android.os.Build;
import android.util.Log;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.io.CloseableKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import kotlin.text.MatchResult;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public final class ControlPlaneClient {
    public final String baseUrl;
    /**
     * Key handed to SignedEnvelope.openEnvelope for every response body that is read.
     */
    public final byte[] verifyKey;
    /**
     * Maps a URL to the HttpURLConnection that doRequest uses; it is SwitchLambda(2) when
     * constructor bit 4 is set.
     */
    public final Function1 connectionFactory;
    /**
     * When non-null, hosts is this list as given, and requestWithFailover skips racing and tries
     * the hosts in order.
     */
    public final List hostOverrides;
    /**
     * Supplies a second client, used only when no host is left after racing; that client's
     * closeable is released after use.
     */
    public final Function0 fallback;
    public final AutoCloseable closeable;
    /**
     * Ordered origins tried by requestWithFailover.
     */
    public final List hosts;

    // Bits of i mark arguments that were left out and take their defaults.
    public ControlPlaneClient(String baseUrl, byte[] verifyKey, Function1 fn, ArrayList hostOverrides, Function0 fallback, ClosableHandle autoCloseable, int i) {
        List hostList = hostOverrides;
        // fromBuildConfig passes 60 = 4 + 8 + 16 + 32, so it takes the default factory and has no
        // overrides, fallback or closeable.
        if ((i & 4) != 0) {
            fn = new SwitchLambda(2);
        }
        if ((i & 8) != 0) {
            hostOverrides = null;
            hostList = null;
        }
        Function0 fallback2 = (i & 16) != 0 ? null : fallback;
        ClosableHandle autoCloseable2 = (i & 32) != 0 ? null : autoCloseable;
        this.baseUrl = baseUrl;
        this.verifyKey = verifyKey;
        this.connectionFactory = fn;
        this.hostOverrides = hostOverrides;
        this.fallback = fallback2;
        this.closeable = autoCloseable2;
        // Without overrides the list starts with baseUrl. If baseUrl matches the lettered relay
        // pattern, the same scheme and domain with the other two letters follow, then a fixed
        // backup origin, then each RoutePlanner.fallbackDomains entry as an https origin. Letter b
        // yields b, a, c, backup, then the fallbacks; a base that does not match yields the single
        // entry.
        if (hostOverrides == null) {
            List builder = CollectionsKt.createListBuilder();
            builder.add(baseUrl);
            MatchResult match2 = new Regex("^(https://)([abc])(\\.relay\\.example)$").matchEntire(baseUrl);
            if (match2 != null) {
                String scheme = (String) match2.getGroupValues().get(1);
                String domain = (String) match2.getGroupValues().get(3);
                Iterator it = ((List<String>) ArraysKt.asList(new String[]{"a", "b", "c"})).iterator();
                while (it.hasNext()) {
                    String prefix = (String) it.next();
                    String host = ViewFactory.addThreeStrings(scheme, prefix, domain);
                    // Skips the letter baseUrl already uses so it is not listed twice.
                    if (!Intrinsics.areEqual(host, this.baseUrl)) {
                        builder.add(host);
                    }
                }
                builder.add("https://backup.example");
                Iterator it2 = RoutePlanner.fallbackDomains.iterator();
                while (it2.hasNext()) {
                    String domain2 = (String) it2.next();
                    builder.add("https://" + domain2);
                }
            }
            hostList = CollectionsKt.build(builder);
        }
        this.hosts = hostList;
    }

    /**
     * Activation takes one or two POSTs to the same path. The first carries no challenge. If the
     * reply's kind is challenge, function1 signs its nonce, the signature is Base64-encoded and
     * sent back in a second body, and that second reply is returned. A reply of any other kind is
     * returned unchanged.
     */
    public final String activate(String publicLine, String hint, String awgPubkey, Function1 function1) throws CodedException, JSONException {
        String str4 = "/v1/activate";
        String str5 = "POST";
        String message = ControlPlaneClient.request(this, str5, str4, null, buildActivationBody(publicLine, hint, null, null, awgPubkey), null, null, 112);
        JSONObject reply = new JSONObject(message);
        String kind = reply.optString("kind");
        if (Intrinsics.areEqual(kind, "challenge")) {
            String nonce3 = reply.optString("nonce");
            // A blank nonce counts as missing and ends activation with bad_challenge.
            if (StringsKt.isBlank(nonce3)) {
                nonce3 = null;
            }
            if (nonce3 == null) throw new CodedException("bad_challenge", null, "a challenge with no nonce");
            byte[] signature = (byte[]) function1.invoke(nonce3);
            String sig = Base64Utils.encodeBytes(signature);
            String presented = ControlPlaneClient.request(this, str5, str4, null, buildActivationBody(publicLine, hint, nonce3, sig, awgPubkey), null, null, 112);
            return presented;
        }
        return message;
    }

    /** The client for the control plane BuildConfig names. */
    public static ControlPlaneClient fromBuildConfig() {
        String key = BuildConfig.CONTROL_PLANE_PUBLIC_KEY;
        // Mask 60 keeps the default connection factory and builds the host list from the base URL,
        // with no fallback client.
        return new ControlPlaneClient(BuildConfig.CONTROL_PLANE_BASE_URL,
                Base64Utils.presentCodec.decode(key, 0, key.length()), null, null, null, null, 60);
    }

    /** The current parameter set for this install; the awg public key rides in its header. */
    public final String config(String token, String awgPubkey) {
        // Calls requestWithFailover directly so the awg key gets through; request always drops
        // that argument.
        return requestWithFailover("GET", "/v1/config", token, null, awgPubkey, null, false);
    }

    /** Moves this install to another exit and returns the new parameter set. */
    public final String switchExit(String token) {
        return switchHost(token, null);
    }

    /** "Try another": the same move to another exit, asked for by the user. */
    public final String tryAnother(String token) {
        return switchHost(token, null);
    }

    public final String broadcasts(String token, long afterSeq) {
        // Only a positive afterSeq adds the query; 0 or a negative value asks for the full list.
        String str = afterSeq > 0 ? "/v1/broadcasts?after_seq=" + afterSeq : "/v1/broadcasts";
        String message5 = ControlPlaneClient.request(this, "GET", str, token, null, null, null, 112);
        return message5;
    }

    public final String catalogue(String token, String after) throws UnsupportedEncodingException {
        // A null or empty cursor asks for the first page. Otherwise the cursor is URL-encoded as
        // UTF-8, so a+b is sent as a%2Bb.
        String str = (after != null && after.length() != 0) ? "/v1/catalogue?after=" + URLEncoder.encode(after, "UTF-8") : "/v1/catalogue";
        String message = ControlPlaneClient.request(this, "GET", str, token, null, null, null, 112);
        return message;
    }

    public final String choose(String token, String host, String transport, String networkKey, String reason) throws JSONException {
        String field4 = "";
        JSONObject put = new JSONObject().put("host", host).put("transport", transport);
        // A missing network key is sent as an empty string, so the field is always present.
        if (networkKey == null) networkKey = field4;
        JSONObject body = put.put("networkKey", networkKey).put("reason", reason);
        String bodyText = body.toString();
        String message = ControlPlaneClient.request(this, "POST", "/v1/choice", token, bodyText, null, null, 112);
        return message;
    }

    public final String markSupportRead(String token, long msgSeq, long bcastSeq) throws JSONException {
        JSONObject payload = new JSONObject().put("msgSeq", msgSeq).put("bcastSeq", bcastSeq);
        // all is always true and is sent alongside both sequence numbers.
        JSONObject all = payload.put("all", true);
        String body = all.toString();
        String message = ControlPlaneClient.request(this, "POST", "/v1/support/read", token, body, null, null, 112);
        return message;
    }

    /**
     * Returns null on any failure, thrown or logical. The reply must have kind rates and
     * non-negative samples and events; a missing count reads as -1 and fails the check.
     */
    public final RatesReceipt fetchRates(String token, String body) {
        Object outcome;
        try {
            String msg = ControlPlaneClient.request(this, "POST", "/v1/rates", token, body, null, null, 112);
            JSONObject receipt = new JSONObject(msg);
            int samples = receipt.optInt("samples", -1);
            int events = receipt.optInt("events", -1);
            boolean z = Intrinsics.areEqual(receipt.optString("kind"), "rates") && samples >= 0 && events >= 0;
            outcome = z ? new RatesReceipt(samples, events) : null;
        } catch (Throwable it) {
            outcome = ResultKt.createFailure(it);
        }
        // A thrown error is held as a Result.Failure, so this yields null instead of rethrowing.
        return (RatesReceipt) (outcome instanceof Result.Failure ? null : outcome);
    }

    /**
     * Best-effort report: request errors are swallowed, and handshakeMs is added only when a
     * duration is known.
     */
    public final void reportConnection(String token, String endpoint, int port, boolean ok, Long duration, String netType) {
        try {
            JSONObject payload = new JSONObject().put("endpointId", endpoint).put("connectOk", ok).put("netType", netType);
            JSONObject payload2 = payload.put("port", port);
            if (duration != null) {
                payload2.put("handshakeMs", duration.longValue());
            }
            String body = payload2.toString();
            try {
                ControlPlaneClient.request(this, "POST", "/v1/report", token, body, null, null, 112);
            } catch (Throwable e) {
                ResultKt.createFailure(e);
            }
        } catch (JSONException e) {
            // A JSON building error is rethrown unchecked.
            throw sneakyThrow(e);
        }
    }

    /**
     * Returns the first successful response body. A CodedException from any host ends the call at
     * once; any other error is remembered and the next host is tried. After the last host, the
     * most recent error is thrown. The initial no-host error is thrown only when the list is empty
     * and no fallback client is produced.
     */
    public final String requestWithFailover(String method, String path, String token, String body, String awgPubkey, Function1 function1, boolean fresh) {
        try {
            Throwable error2 = new IllegalStateException("no control-plane host answered");
            List hostOverrides = this.hostOverrides;
            List hosts = this.hosts;
            // Racing happens only for the expanded list with more than one host, or with a fallback
            // to turn to. Overrides, or a single host without one, are tried directly in list order.
            if (hostOverrides == null && (hosts.size() > 1 || this.fallback != null)) {
                // Probe every host in parallel and keep the ones that answer before the deadline.
                NetworkProbeTask probe = new NetworkProbeTask(0, this);
                List hostList2;
                if (hosts.isEmpty()) {
                    hostList2 = CollectionsKt.emptyList();
                } else {
                    ConcurrentLinkedQueue candidates = new ConcurrentLinkedQueue();
                    // The latch holds one count per host. await returns when the count reaches
                    // zero or after 8000 ms, whichever comes first; pollers still running are
                    // daemon threads and are not stopped.
                    CountDownLatch latch = new CountDownLatch(hosts.size());
                    Iterator it = hosts.iterator();
                    while (it.hasNext()) {
                        String host = (String) it.next();
                        PairPoller runnable = new PairPoller(probe, host, candidates, latch, 0);
                        // Thread names carry at most the first 24 characters of the host.
                        String name3 = "host-race-".concat(StringsKt.take(host, 24));
                        Thread thread = new Thread(runnable, name3);
                        thread.setDaemon(true);
                        thread.start();
                    }
                    latch.await(8000L, TimeUnit.MILLISECONDS);
                    // Only hosts the pollers placed in the queue remain, in queue order. An empty
                    // result sends the call to the fallback below.
                    hostList2 = CollectionsKt.toList(candidates);
                }
                hosts = hostList2;
            }
            List list4 = hosts;
            if (list4.isEmpty()) {
                Log.w("ControlPlane", "no control-plane host answered a probe within 8000 ms (" + path + ")");
                ControlPlaneClient providerCpe = null;
                Function0 fallback = this.fallback;
                // The fallback client runs the same failover over its own host list, and its
                // closeable is released in the finally block whether it succeeds or fails.
                if (fallback != null) providerCpe = (ControlPlaneClient) fallback.invoke();
                if (providerCpe == null) throw error2;
                try {
                    String message6 = providerCpe.requestWithFailover(method, path, token, body, awgPubkey, function1, fresh);
                    return message6;
                } catch (Throwable asAmbiguous) {
                    // Server refusals are rethrown without logging; other failures are logged
                    // first.
                    if (!(asAmbiguous instanceof CodedException)) {
                        Log.w("ControlPlane", "the bootstrap path did not answer either (" + path + "): " + asAmbiguous.getMessage());
                    }
                    throw asAmbiguous;
                } finally {
                    try {
                        AutoCloseable closeable = providerCpe.closeable;
                        if (closeable != null) ViewFactory.releaseResource(closeable);
                    } catch (Throwable e2) {
                        // A failure to release the fallback's resource is swallowed so it cannot
                        // replace the result or the original error.
                        ResultKt.createFailure(e2);
                    }
                }
            }
            Iterator var22 = list4.iterator();
            while (var22.hasNext()) {
                String origin = (String) var22.next();
                try {
                    return doRequest(origin, method, path, token, body, awgPubkey, function1, fresh);
                } catch (CodedException e4) {
                    throw e4;
                } catch (Throwable asAmbiguous) {
                    error2 = asAmbiguous;
                    Log.w("ControlPlane", origin + " did not answer (" + path + "): " + error2.getMessage());
                }
            }
            throw error2;
        } catch (Throwable undeclared) {
            // Checked exceptions, such as an interruption during the latch wait, pass through
            // unchanged but undeclared.
            throw sneakyThrow(undeclared);
        }
    }

    /**
     * Fills left-out arguments from bit mask i: bit 16 drops the awg key, bit 32 drops onBody, and
     * bit 64 leaves fresh false so the response body is read. Every caller here passes 112 = 16 +
     * 32 + 64, giving no awg header, no body callback and a read body; str44 is the request body.
     */
    public static String request(ControlPlaneClient client, String method, String path, String token, String str44, String str45, NetworkProbeTask function1, int i) {
        String bodyText = (i & 16) != 0 ? null : str45;
        NetworkProbeTask onBody = (i & 32) != 0 ? null : function1;
        boolean asAmbiguous4 = (i & 64) == 0;
        String message = client.requestWithFailover(method, path, token, str44, bodyText, onBody, asAmbiguous4);
        return message;
    }

    /**
     * Makes one HTTP exchange with one origin. With fresh false, the response body, success or
     * error, is read up to 16384 bytes and opened with verifyKey, and onBody sees the raw bytes
     * only on success. With fresh true the body is discarded and the status alone decides the
     * outcome. The connection is disconnected on every path.
     */
    public final String doRequest(String host, String method, String path, String token, String body, String awgPubkey, Function1 onBody, boolean fresh) throws TunnelException, CodedException, IOException, JSONException {
        Function1 factory = connectionFactory;
        HttpURLConnection connection = (HttpURLConnection) factory.invoke(new URL(ViewFactory.concatStrings(host, path)));
        connection.setRequestMethod(method);
        connection.setConnectTimeout(6000);
        connection.setReadTimeout(8000);
        // Redirects are not followed, so a 3xx status is handled as a non-2xx response.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("Accept", "application/json");
        if (token != null) {
            connection.setRequestProperty("Authorization", "Bearer ".concat(token));
        }
        if (awgPubkey != null) {
            connection.setRequestProperty("x-awg-pubkey", awgPubkey);
        }
        connection.setRequestProperty("x-app-build", "125002033");
        connection.setRequestProperty("x-transports", "ssh,awg,tuic,hy2,reality");
        connection.setRequestProperty("x-exit-flags", "partial");
        String installSource = NetUtils.installSource;
        if (installSource != null) {
            connection.setRequestProperty("x-install-source", installSource);
        }
        String uiMode = TunnelUtilsKt.lastStatusText;
        if (uiMode != null) {
            connection.setRequestProperty("x-ui-mode", uiMode);
        }
        String pendingPlanIds = LaunchRegistry.getPendingText();
        if (pendingPlanIds != null) {
            connection.setRequestProperty("x-link-since", pendingPlanIds);
        }
        // The handset header goes only on config paths, including ones with a query.
        if (StringsKt.startsWith(path, "/v1/config", false)) {
            String hinted = DeviceId.signal;
            if (hinted != null) {
                connection.setRequestProperty("x-handset", hinted);
            }
        }
        // Builds the device header from the trimmed maker and model. The maker is prefixed unless
        // it is empty or already starts the model, ignoring case: maker Foo with model Bar 2 gives
        // Foo Bar 2, and with model FOO Bar gives FOO Bar. Both empty gives unknown, and the
        // result is cut to 64 characters.
        String pkg3 = Build.MANUFACTURER;
        String model = Build.MODEL;
        String make = null;
        if (pkg3 != null) {
            make = StringsKt.trim(pkg3).toString();
        }
        String makea = make == null ? "" : make;
        String modela = null;
        if (model != null) {
            modela = StringsKt.trim(model).toString();
        }
        if (modela == null) {
            modela = "";
        }
        if (!StringsKt.startsWith(modela, makea, true) && !(makea.length() == 0)) {
            modela = ViewFactory.addThreeStrings(makea, " ", modela);
        }
        String pkg;
        if (modela.length() == 0) {
            pkg = "unknown";
        } else {
            pkg = modela;
        }
        connection.setRequestProperty("x-device", StringsKt.take(pkg, 64));
        connection.setRequestProperty("x-os", "android " + Build.VERSION.SDK_INT);
        String privateDns = NetUtils.privateDns;
        if (privateDns != null) {
            connection.setRequestProperty("x-private-dns", privateDns);
        }
        String batteryOpt = NetUtils.batteryOpt;
        if (batteryOpt != null) {
            connection.setRequestProperty("x-battery-opt", batteryOpt);
        }

        // The lab header is sent only on the exact activate path and only when the flag is TRUE;
        // null counts as off.
        if (path.equals("/v1/activate")) {
            Boolean enabled = FirstRun.labMode;
            if (Intrinsics.areEqual(enabled, Boolean.TRUE)) {
                connection.setRequestProperty("x-vseti-lab", "1");
            }
        }
        connection.setRequestProperty("Content-Type", "application/json");

        // Output is enabled only when there is a body, so a body-less POST sends nothing.
        if (body != null) {
            connection.setDoOutput(true);
        }
        try {
            if (body != null) {
                OutputStream stream10 = connection.getOutputStream();
                try {
                    stream10.write(body.getBytes(Charsets.UTF_8));
                } catch (Throwable e) {
                    // closeFinally closes the stream while keeping the write error as the primary
                    // exception.
                    CloseableKt.closeFinally(stream10, e);
                    throw e;
                }
                stream10.close();
            }
            int code = connection.getResponseCode();
            if (!fresh) {
                InputStream errorStream;
                if (200 <= code && code < 300) {
                    errorStream = connection.getInputStream();
                } else {
                    errorStream = connection.getErrorStream();
                }
                byte[] rawBody;
                if (errorStream != null) {
                    rawBody = ControlPlaneClient.readLimited(errorStream);
                } else {
                    rawBody = new byte[0];
                }
                // Error bodies go through the same envelope opening before their JSON is parsed.
                String body3 = SignedEnvelope.openEnvelope(rawBody, verifyKey);
                if (code < 200 || code >= 300) {
                    JSONObject errorBody = new JSONObject(body3);
                    // A refusal without a code field becomes http_ plus the status, so 403 gives
                    // http_403; a blank detail becomes null.
                    String errorCode = errorBody.optString("code", "http_" + code);
                    String detail = errorBody.optString("detail");
                    String bodyText = null;
                    if (!StringsKt.isBlank(detail)) {
                        bodyText = detail;
                    }
                    throw new CodedException(errorCode, bodyText, "control plane refused: " + errorCode + " (" + code + ")");
                }
                if (onBody != null) {
                    onBody.invoke(rawBody);
                }
                return body3;
            }
            // Closing the unread stream is best-effort, and failures are ignored.
            try {
                InputStream message;
                if (200 <= code && code < 300) {
                    message = connection.getInputStream();
                } else {
                    message = connection.getErrorStream();
                }
                if (message != null) {
                    message.close();
                }
            } catch (Throwable e) {
                ResultKt.createFailure(e);
            }
            if (200 <= code && code < 300) {
                return "";
            }
            // A 4xx becomes a CodedException, which stops failover; 5xx and other codes become
            // IllegalStateException, so the next host is tried.
            if (400 <= code && code < 500) {
                throw new CodedException("http_" + code, null, "control plane refused: " + code);
            }
            throw new IllegalStateException("http_" + code);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Text is optional: null or blank text is left out, and any other text is sent trimmed. The
     * reply is discarded.
     */
    public final void rate(int stars, String token, String text) throws JSONException {
        JSONObject body = new JSONObject();
        body.put("stars", stars);

        if (text != null) {
            if (StringsKt.isBlank(text)) {
                text = null;
            }
            if (text != null) {
                body.put("text", StringsKt.trim(text).toString());
            }
        }
        String message2 = body.toString();
        ControlPlaneClient.request(this, "POST", "/v1/rating", token, message2, null, null, 112);
    }

    /**
     * A null host posts with no body; a given host is sent as a JSON object with a host field.
     * switchExit and tryAnother both pass null.
     */
    public final String switchHost(String token, String host) {
        try {
            String nullJson = null;
            String switchedNetwork = "POST";
            if (host != null) {
                nullJson = new JSONObject().put("host", host).toString();
            }
            String switchedHost = ControlPlaneClient.request(this, switchedNetwork, "/v1/switch", token, nullJson, null, null, 112);
            return switchedHost;
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Reads the stream to the end in 4096-byte chunks and closes it on success or failure. The
     * size check runs after each chunk is buffered, so a body of exactly 16384 bytes passes and
     * anything longer throws TunnelException as soon as it is seen.
     */
    public static byte[] readLimited(InputStream inputStream) throws TunnelException, IOException {
        byte[] var4;
        try {
            ByteArrayOutputStream bytes2 = new ByteArrayOutputStream();
            byte[] buf11 = new byte[4096];
            while (true) {
                int read3 = inputStream.read(buf11);
                if (read3 < 0) {
                    break;
                }
                bytes2.write(buf11, 0, read3);
                if (bytes2.size() > 16384) {
                    Log.w("ControlPlane", "response exceeded 16384 bytes; refusing it");
                    throw new TunnelException("control plane response is implausibly large");
                }
            }
            var4 = bytes2.toByteArray();
        } catch (Throwable e) {
            CloseableKt.closeFinally(inputStream, e);
            throw e;
        }
        inputStream.close();
        return var4;
    }

    /**
     * platform and publicKey are always present. awgPubkey, installSignal and the device's handset
     * signal are added only when non-null, and the challenge object only when both nonce and
     * signature are given, as on the second activation POST.
     */
    public static String buildActivationBody(String publicKey, String installSignal, String nonce, String signature, String awgPubkey) throws JSONException {
        String version = "androidtv";
        JSONObject payload = new JSONObject().put("platform", version).put("publicKey", publicKey);
        if (awgPubkey != null) {
            payload.put("awgPubkey", awgPubkey);
        }
        if (installSignal != null) {
            payload.put("installSignal", installSignal);
        }
        String str4 = DeviceId.INSTANCE.getHandsetSignal();
        if (str4 != null) {
            payload.put("handsetSignal", str4);
        }
        if (nonce != null && signature != null) {
            JSONObject object = new JSONObject().put("nonce", nonce).put("sig", signature);
            payload.put("challenge", object);
        }
        String bodyText = payload.toString();
        return bodyText;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}

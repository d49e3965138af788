// Stand-in for the product's control-plane server (and the exit-side vantage and speed-test
// downloads), for tests and the start example only. It listens on 127.0.0.1, keeps all state in
// memory and signs every reply with its own Ed25519 key in the envelope the client opens
// (SignedEnvelope.openEnvelope): {"payload":<json>,"sig":"<base64url Ed25519 over the payload>"}.
// Accounts are unpaid: they start with no days and redeem codes are refused (another account's
// invite code is taken, for no days, and counts as a join); a test may grant days with grantDays(...).
// Its door answers the same routes over https on a port of its own (the speed-test download is
// taken there), with a certificate for 127.0.0.1 made at start by the JDK's keytool.
package stubs.controlplane;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ControlPlaneStub {
    /** The client refuses reply bodies above this many bytes (ControlPlaneClient.readLimited). */
    static final int REPLY_CAP = 16384;
    static final int DEVICE_SLOTS = 3;
    static final int PHONE_SLOTS = 3;
    static final int DESKTOP_SLOTS = 0;
    static final int REFERRAL_DAYS = 30;
    static final long CODE_TTL_SECONDS = 600;
    static final long NONCE_TTL_SECONDS = 120;
    static final int CATALOGUE_PAGE = 16;
    static final long MEASURE_MAX = 64L << 20;
    static final long SPEED_FILE_BYTES = 32L << 20;
    static final String SSH_VERSION = "SSH-2.0-OpenSSH_9.6";
    private static final byte[] ED25519_X509_PREFIX = {0x30, 0x2a, 0x30, 0x05, 0x06, 0x03, 0x2b, 0x65, 0x70, 0x03, 0x21, 0x00};

    private final SecureRandom random = new SecureRandom();
    private HttpServer server;
    private final HttpsServer door;
    private final SSLContext doorTls;
    private final ExecutorService executor;
    private final PrivateKey signKey;
    private final byte[] publicKeyRaw;
    private final int port;

    // State; every access holds the monitor of this instance.
    private final List<Exit> exits = new ArrayList<>();
    private final List<JSONObject> services = new ArrayList<>();
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Install> installs = new LinkedHashMap<>();
    private final Map<String, Install> byToken = new HashMap<>();
    /** Tokens that no longer work, with the detail of the "revoked" refusal. */
    private final Map<String, String> revokedTokens = new HashMap<>();
    private final Map<String, Pending> nonces = new HashMap<>();
    private final Map<String, PairCode> pairCodes = new HashMap<>();
    private final List<JSONObject> broadcasts = new ArrayList<>();
    private final List<JSONObject> serviceRequests = new ArrayList<>();
    private final List<JSONObject> reports = new ArrayList<>();
    /** First-run funnel steps reported before any install exists (no token), in arrival order. */
    private final List<JSONObject> firstRunSteps = new ArrayList<>();
    private Boolean vantageOurs;
    /** The exit of the parameter set served last: the one the vantage takes a session probe to come through. */
    private Exit servedExit;
    private final List<JSONObject> ratings = new ArrayList<>();
    private final List<JSONObject> rateEvents = new ArrayList<>();
    private long rateSamplesTotal;
    private long rateEventsTotal;
    private long broadcastSeq;
    /** The update the parameters and notices advertise, or null. */
    private JSONObject update;
    /** The installer bytes GET /update/vseti.apk serves; the first reply stops after apkCut bytes when apkCut >= 0. */
    private byte[] apk = new byte[0];
    private int apkCut = -1;
    private int installCounter;

    static final class Exit {
        String id, region, transport, hostKey, awgServerPub, tuicPin;
        /** The exit's own port on 127.0.0.1, where traffic through it is relayed. */
        ExitRelay relay;
    }

    static final class Account {
        String id, referralCode;
        /** The accounts that redeemed this account's invite code. */
        final Set<String> joined = new HashSet<>();
        long plusUntil;
        long msgSeq, readMsgSeq, readBcastSeq;
        final List<JSONObject> thread = new ArrayList<>();
    }

    static final class Install {
        String id, token, publicLine, fingerprint, platform, installSignal, handsetSignal;
        String loopback, awgAddress, tuicUuid, tuicPassword;
        String exitId, road, region, routingMode = "list";
        Account account;
    }

    static final class Pending {
        String publicLine;
        long expiresAt;
    }

    static final class PairCode {
        String kind, target; // kind "account" (target = account id) or "tv" (target = install id)
        long expiresAt;
    }

    /** A coded refusal: the reply carries {"code","detail"} with a non-2xx status. */
    static final class Refusal extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        final String code;
        final String detail;

        Refusal(int status, String code, String detail) {
            super(code);
            this.status = status;
            this.code = code;
            this.detail = detail;
        }
    }

    private ControlPlaneStub(int port) throws IOException {
        try {
            KeyPair pair = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
            signKey = pair.getPrivate();
            publicKeyRaw = rawEd25519(pair.getPublic());
        } catch (Exception e) {
            throw new IOException("no Ed25519 in this JDK", e);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 64);
        this.port = server.getAddress().getPort();
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "control-plane-stub");
            t.setDaemon(true);
            return t;
        });
        serve(server);
        doorTls = makeDoorTls();
        door = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 64);
        door.setHttpsConfigurator(new HttpsConfigurator(doorTls));
        serve(door);
        seed();
    }

    /** Starts the stand-in on 127.0.0.1:port; 0 picks a free port. */
    public static ControlPlaneStub start(int port) throws IOException {
        ControlPlaneStub stub = new ControlPlaneStub(port);
        stub.server.start();
        stub.door.start();
        return stub;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port;
    }

    public int port() {
        return port;
    }

    /** The verify key: 32 raw Ed25519 bytes, standard Base64 (the form of CONTROL_PLANE_PUBLIC_KEY). */
    public String publicKeyBase64() {
        return Base64.getEncoder().encodeToString(publicKeyRaw);
    }

    public void stop() {
        server.stop(0);
        door.stop(0);
        executor.shutdownNow();
    }

    private void serve(HttpServer listener) {
        listener.setExecutor(executor);
        listener.createContext("/", this::handle);
    }

    /** A key and a certificate for 127.0.0.1, made by keytool, in the TLS context of the door. */
    private static SSLContext makeDoorTls() throws IOException {
        char[] pass = "stand-in".toCharArray();
        Path store = Files.createTempFile("door", ".p12");
        try {
            Files.delete(store);
            Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-alias", "door", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1",
                    "-validity", "30", "-storetype", "PKCS12", "-keystore", store.toString(), "-storepass", new String(pass))
                    .redirectErrorStream(true).start();
            String said = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (keytool.waitFor() != 0) throw new IOException("keytool: " + said);
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(store)) {
                keys.load(in, pass);
            }
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("PKIX");
            keyManagers.init(keys, pass);
            TrustManagerFactory trust = TrustManagerFactory.getInstance("PKIX");
            trust.init(keys);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(keyManagers.getKeyManagers(), trust.getTrustManagers(), null);
            return tls;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("no TLS for the door", e);
        } finally {
            Files.deleteIfExists(store);
        }
    }

    /** The door's TLS context, which trusts the door's certificate: a client that dials the door uses it. */
    public SSLContext doorTls() {
        return doorTls;
    }

    /** Closes the base URL's port, so a connect there is refused (the door stays open); lifted: it listens there again. */
    public synchronized void refuseFront(boolean refused) throws IOException {
        if (refused) {
            server.stop(0);
        } else {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 64);
            serve(server);
            server.start();
        }
    }

    /** The transfer code another device's screen offers: VSETI1. and the signed /v1/doors reply, in URL-safe Base64. */
    public synchronized String transferCode() {
        return "VSETI1." + Base64.getUrlEncoder().encodeToString(envelope(doors().toString().getBytes(StandardCharsets.UTF_8)));
    }

    /** An install enters a code in its redeem prompt, as POST /v1/redeem does. */
    public synchronized void redeem(String installId, String code) {
        redeem(installs.get(installId), code);
    }

    /**
     * Grants days to the account of an install, named by install id, install token or account id.
     * Days are added to what is left (or to now). Returns the new plusUntil in epoch seconds.
     */
    public synchronized long grantDays(String installOrAccount, int days) {
        Account account = accountOf(installOrAccount);
        long now = now();
        account.plusUntil = Math.max(account.plusUntil, now) + days * 86400L;
        return account.plusUntil;
    }

    /** Takes every day from the account of an install (named as for grantDays): it is unpaid again. */
    public synchronized void takeDays(String installOrAccount) {
        accountOf(installOrAccount).plusUntil = 0;
    }

    /** Appends an operator reply to the support thread of an install's (or an account's) account. */
    public synchronized long postOperatorReply(String installOrAccount, String text) {
        return appendMessage(accountOf(installOrAccount), "operator", text, false);
    }

    /** Publishes an operator broadcast to every account; untilBuild and kind may be null. */
    public synchronized long postBroadcast(String text, boolean urgent, Long untilBuild, String kind) {
        long seq = ++broadcastSeq;
        broadcasts.add(obj("seq", seq, "text", text, "urgent", urgent, "untilBuild", untilBuild, "kind", kind));
        return seq;
    }

    /** Withdraws every operator broadcast, so that later tests start with none. */
    public synchronized void clearBroadcasts() {
        broadcasts.clear();
    }

    /** Advertises an update (build number and download URLs) in the parameters and the notices; null withdraws it. */
    public synchronized void offerUpdate(String buildNumber, List<String> urls) {
        update = buildNumber == null ? null : obj("buildNumber", buildNumber, "versionName", buildNumber, "urls", new JSONArray(urls));
    }

    /** The installer GET /update/vseti.apk serves, with Range; the next reply breaks off after cut bytes (-1: none). */
    public synchronized void serveApk(byte[] bytes, int cut) {
        apk = bytes;
        apkCut = cut;
    }

    /** Adds a requested service to the list GET /v1/service-requests returns. Returns its id. */
    public synchronized String addServiceRequest(String text, String name, List<String> domains) {
        String id = "sr-" + hex(bytes(4));
        serviceRequests.add(obj("id", id, "text", text, "status", "new", "name", name, "domains", new JSONArray(domains)));
        return id;
    }

    /** What the vantage answers to "is this exit ours": null judges by the source address (the default). */
    public synchronized void setVantageOurs(Boolean ours) {
        vantageOurs = ours;
    }

    /** Paces the downstream through an exit to kbps KB/s; 0 gives it full speed again. */
    public synchronized void slowExit(String id, int kbps) {
        exit(id).relay.paceKBps = kbps;
    }

    /** Refuses connections to an exit's port, or lifts the refusal. */
    public synchronized void refuseExit(String id, boolean refused) throws IOException {
        exit(id).relay.refuse(refused);
    }

    private Exit exit(String id) {
        for (Exit exit : exits) if (exit.id.equals(id)) return exit;
        throw new IllegalArgumentException("no exit " + id);
    }

    /** Install ids in activation order. */
    public synchronized List<String> installIds() {
        return new ArrayList<>(installs.keySet());
    }

    /** Another device than the app's (platform "android", "androidtv", ...): a new install on an account of its own. Returns its install id. */
    public synchronized String addDevice(String platform) {
        Install install = new Install();
        install.id = "inst-" + hex(bytes(6));
        install.fingerprint = "device-" + install.id;
        install.platform = platform;
        install.account = newAccount();
        install.token = b64url(bytes(32));
        installs.put(install.id, install);
        byToken.put(install.token, install);
        return install.id;
    }

    /** The pair code an install shows: kind "account" (POST /v1/account/pair-code) or "tv" (POST /v1/tv/pair-code). */
    public synchronized String showPairCode(String installId, String kind) {
        Install install = installs.get(installId);
        return newPairCode(kind, kind.equals("tv") ? install.id : install.account.id).optString("code");
    }

    /** An install enters a code as POST /v1/auth/pair ("account") or /v1/account/pair-tv ("tv") does. */
    public synchronized void enterPairCode(String installId, String code, String kind) {
        pair(installs.get(installId), code, kind);
    }

    /** The account id of an install, or null when the install is gone. */
    public synchronized String accountIdOf(String installId) {
        Install install = installs.get(installId);
        return install == null ? null : install.account.id;
    }

    private Account accountOf(String who) {
        Install install = installs.get(who);
        if (install == null) install = byToken.get(who);
        Account account = install != null ? install.account : accounts.get(who);
        if (account == null) throw new IllegalArgumentException("no install or account " + who);
        return account;
    }

    // ---- seed data ------------------------------------------------------------------------

    private void seed() {
        addExit("ams-1", "nl", "ssh");
        addExit("fra-1", "de", "awg");
        addExit("hel-1", "fi", "tuic");
        addExit("ams-2", "nl", "ssh");
        addService("video", "Video", new String[]{"video.example", "cdn.video.example"}, new String[]{"203.0.113.0/24"}, true);
        addService("social", "Social", new String[]{"social.example", "img.social.example"}, new String[0], true);
        addService("music", "Music", new String[]{"music.example"}, new String[0], true);
        addService("news", "News", new String[]{"news.example"}, new String[0], false);
    }

    private void addExit(String id, String region, String transport) {
        try {
            Exit exit = new Exit();
            exit.id = id;
            exit.region = region;
            exit.transport = transport;
            KeyPair host = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
            exit.hostKey = "ssh-ed25519 " + Base64.getEncoder().encodeToString(sshBlob(rawEd25519(host.getPublic())));
            byte[] x25519 = KeyPairGenerator.getInstance("X25519").generateKeyPair().getPublic().getEncoded();
            exit.awgServerPub = Base64.getEncoder().encodeToString(Arrays.copyOfRange(x25519, x25519.length - 32, x25519.length));
            exit.tuicPin = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(exit.hostKey.getBytes(StandardCharsets.UTF_8)));
            exit.relay = new ExitRelay(executor);
            exits.add(exit);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private void addService(String slug, String name, String[] domains, String[] cidrs, boolean on) {
        services.add(obj("slug", slug, "name", name, "domains", new JSONArray(Arrays.asList(domains)),
                "cidrs", new JSONArray(Arrays.asList(cidrs)), "on", on));
    }

    // ---- HTTP -----------------------------------------------------------------------------

    private void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getRawPath();
            Map<String, String> query = query(ex.getRequestURI().getRawQuery());
            byte[] raw = readBody(ex.getRequestBody());
            // Plain (unsigned) routes: the host race probe and the downloads.
            if (path.equals("/healthz")) {
                plain(ex, 200, "ok".getBytes(StandardCharsets.UTF_8));
                return;
            }
            if (path.equals("/v1/measure") && method.equals("GET")) {
                download(ex, 200, Math.max(0, Math.min(MEASURE_MAX, parseLong(query.get("bytes"), 0))));
                return;
            }
            if (path.equals("/speedtest") && method.equals("GET")) {
                speedTest(ex);
                return;
            }
            if (path.equals("/update/vseti.apk") && method.equals("GET")) {
                apkDownload(ex);
                return;
            }
            JSONObject reply;
            synchronized (this) {
                reply = route(ex, method, path, query, raw);
            }
            signed(ex, 200, reply);
        } catch (Refusal r) {
            signed(ex, r.status, obj("code", r.code, "detail", r.detail));
        } catch (Throwable t) {
            signed(ex, 500, obj("code", "server_error", "detail", String.valueOf(t)));
        } finally {
            ex.close();
        }
    }

    private JSONObject route(HttpExchange ex, String method, String path, Map<String, String> query, byte[] raw) throws Exception {
        String route = method + " " + path;
        switch (route) {
            case "GET /v1/vantage": return vantage(ex, query.get("n"));
            case "POST /v1/activate": return activate(ex, json(raw));
            case "POST /v1/first-run": return firstRun(json(raw));
            default: break;
        }
        Install me = authenticate(ex);
        JSONObject body = json(raw);
        switch (route) {
            case "GET /v1/config": return params(me, null, false);
            case "GET /v1/catalogue": return cataloguePage(query.get("after"));
            case "GET /v1/doors": return doors();
            case "POST /v1/switch": return switchExit(me, raw.length == 0 ? null : body.optString("host", null));
            case "POST /v1/choice": return choice(me, body);
            case "POST /v1/road-choice": return roadChoice(me, body);
            case "POST /v1/region-pref": return regionPref(me, body);
            case "POST /v1/routing-mode": return routingMode(me, body);
            case "POST /v1/report": return report(me, body);
            case "POST /v1/rates": return postRates(me, body);
            case "GET /v1/rates": return obj("kind", "rates", "samples", rateSamplesTotal, "events", rateEventsTotal);
            case "GET /v1/account": return account(me);
            case "GET /v1/referral": return referral(me);
            case "DELETE /v1/account": return deleteAccount(me);
            case "POST /v1/account/pair-code": return newPairCode("account", me.account.id);
            case "POST /v1/tv/pair-code": return newPairCode("tv", me.id);
            case "POST /v1/redeem": return redeem(me, body.optString("code"));
            case "POST /v1/auth/pair": return pair(me, body.optString("code"), "account");
            case "POST /v1/account/pair-tv": return pair(me, body.optString("code"), "tv");
            case "GET /v1/notices": return notices(me);
            case "GET /v1/support/unread": return unread(me.account);
            case "GET /v1/support/thread": return messages(me.account, 0);
            case "GET /v1/support/messages": return messages(me.account, parseLong(query.get("after_seq"), 0));
            case "POST /v1/support/messages": return sendSupport(me, body.optString("text"));
            case "POST /v1/support/read": return markRead(me.account, body);
            case "GET /v1/broadcasts": return broadcastsAfter(parseLong(query.get("after_seq"), 0));
            case "POST /v1/rating": return rating(me, body);
            case "GET /v1/service-requests": return obj("requests", new JSONArray(serviceRequests));
            case "POST /v1/service-requests": return sendServiceRequest(body.optString("text").trim());
            default: break;
        }
        if (method.equals("POST") && path.startsWith("/v1/service-request/") && path.endsWith("/remove")) {
            return removeServiceRequest(path.substring("/v1/service-request/".length(), path.length() - "/remove".length()));
        }
        throw new Refusal(404, "not_found", route);
    }

    private Install authenticate(HttpExchange ex) {
        String header = ex.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Bearer ")) throw new Refusal(401, "no_token", null);
        String token = header.substring(7).trim();
        Install install = byToken.get(token);
        if (install != null) return install;
        String revoked = revokedTokens.get(token);
        if (revoked != null) throw new Refusal(401, "revoked", revoked);
        throw new Refusal(401, "unknown_install", null);
    }

    // ---- activation and parameter sets ----------------------------------------------------

    private JSONObject activate(HttpExchange ex, JSONObject body) throws Exception {
        String publicLine = body.optString("publicKey");
        byte[] devicePub = parseSshEd25519(publicLine);
        if (devicePub == null) throw new Refusal(400, "bad_key", "publicKey is not an ssh-ed25519 line");
        JSONObject challenge = body.optJSONObject("challenge");
        long now = now();
        if (challenge == null) {
            String nonce = b64url(bytes(24));
            Pending pending = new Pending();
            pending.publicLine = publicLine;
            pending.expiresAt = now + NONCE_TTL_SECONDS;
            nonces.values().removeIf(p -> p.expiresAt < now);
            nonces.put(nonce, pending);
            return obj("kind", "challenge", "nonce", nonce);
        }
        String nonce = challenge.optString("nonce");
        Pending pending = nonces.remove(nonce);
        if (pending == null || pending.expiresAt < now || !pending.publicLine.equals(publicLine)) {
            throw new Refusal(401, "challenge_expired", "no such nonce for this key");
        }
        byte[] sig;
        try {
            sig = Base64.getDecoder().decode(challenge.optString("sig"));
        } catch (IllegalArgumentException e) {
            throw new Refusal(401, "challenge_failed", "sig is not base64");
        }
        if (!verify(devicePub, nonce.getBytes(StandardCharsets.UTF_8), sig)) {
            throw new Refusal(401, "challenge_failed", "the nonce signature does not verify");
        }
        String fingerprint = fingerprint(sshBlob(devicePub));
        String installSignal = emptyToNull(body.optString("installSignal"));
        String handsetSignal = emptyToNull(body.optString("handsetSignal"));
        Install install = null;
        Install previous = null;
        for (Install other : installs.values()) {
            if (other.fingerprint.equals(fingerprint)) install = other;
            else if ((installSignal != null && installSignal.equals(other.installSignal))
                    || (handsetSignal != null && handsetSignal.equals(other.handsetSignal))) previous = other;
        }
        if (install != null) {
            // The same device key again: a fresh token replaces the old one.
            revoke(install, "superseded");
        } else {
            install = new Install();
            int n = ++installCounter;
            install.id = "inst-" + hex(bytes(6));
            install.fingerprint = fingerprint;
            install.publicLine = publicLine;
            install.loopback = "127.10." + ((n >> 8) & 255) + "." + (n & 255);
            install.awgAddress = "10.77." + ((n >> 8) & 255) + "." + ((n & 255) + 1 > 254 ? 1 : (n & 255) + 1);
            install.tuicUuid = UUID.randomUUID().toString();
            install.tuicPassword = Base64.getEncoder().encodeToString(bytes(24));
            if (previous != null) {
                // Another key on the same device: this activation replaces the earlier one and
                // keeps its account.
                install.account = previous.account;
                revoke(previous, "superseded");
                installs.remove(previous.id);
            } else {
                install.account = newAccount();
            }
            installs.put(install.id, install);
        }
        install.platform = body.optString("platform", "android");
        install.installSignal = installSignal;
        install.handsetSignal = handsetSignal;
        install.token = b64url(bytes(32));
        byToken.put(install.token, install);
        return params(install, install.token, true);
    }

    private Account newAccount() {
        Account account = new Account();
        account.id = "acct-" + hex(bytes(6));
        account.referralCode = code(8);
        account.readBcastSeq = 0;
        accounts.put(account.id, account);
        return account;
    }

    private void revoke(Install install, String detail) {
        if (install.token != null) {
            byToken.remove(install.token);
            revokedTokens.put(install.token, detail);
        }
    }

    /** The parameter set of one install (notes/hosts.md 1.7, Params.parse). */
    private JSONObject params(Install me, String token, boolean withCatalogue) throws Exception {
        Exit assigned = assignedExit(me);
        servedExit = assigned;
        JSONArray endpoints = new JSONArray();
        for (Exit exit : exits) {
            int exitPort = exit.relay.port;
            JSONObject e = obj("id", exit.id, "host", "127.0.0.1", "port", exitPort, "hostKey", exit.hostKey,
                    "region", exit.region, "transport", exit.transport);
            if (exit.transport.equals("awg")) {
                e.put("awgPort", exitPort).put("awgServerPub", exit.awgServerPub).put("awgAddress", me.awgAddress);
            } else if (exit.transport.equals("tuic")) {
                e.put("tuicPort", exitPort).put("tuicPin", exit.tuicPin).put("tuicSni", "localhost").put("tuicPassword", me.tuicPassword);
            }
            endpoints.put(e);
        }
        JSONObject ps = obj(
                "installId", me.id,
                "fingerprint", me.fingerprint,
                "sshClientVersion", SSH_VERSION,
                "assignment", obj("loopback", me.loopback, "endpointId", assigned.id),
                "endpoints", endpoints,
                "tuicUuid", me.tuicUuid,
                "vantage", obj("address", "127.0.0.1", "port", port),
                "expiresAt", me.account.plusUntil,
                "plusUntil", me.account.plusUntil,
                "referralCode", me.account.referralCode,
                "inviteUrl", "https://127.0.0.1:" + door.getAddress().getPort() + "/invite/" + me.account.referralCode,
                "speedTestUrl", "https://127.0.0.1:" + door.getAddress().getPort() + "/speedtest",
                "pairingKey", me.account.id,
                "circleEnabled", true,
                "circleScope", me.routingMode,
                // The speed watch runs under a speed policy; a slow line moves to the next road of the exit.
                "speedPolicy", obj("autoMove", true),
                "lineConfig", obj("onSlow", new JSONArray().put("next-road-same-exit")),
                // The rating card is asked for until this install has rated; one cycle, a snooze of two days.
                "rating", obj("ask", !rated(me), "cycle", 1, "snoozeDays", 2, "reviewUrl", "market://details?id=ai.zalvara.vseti"));
        if (update != null) ps.put("update", update);
        // The region wished for, and whether the assigned exit could honour it.
        ps.put("region", me.region);
        if (me.region != null && !me.region.equals(assigned.region)) ps.put("unavailableRegion", me.region);
        if (token != null) ps.put("token", token);
        if (withCatalogue) ps.put("catalogue", cataloguePage(null));
        return ps;
    }

    /** The install's exit: its pinned one, else the first matching its road and region wishes. */
    private Exit assignedExit(Install me) {
        for (Exit exit : exits) if (exit.id.equals(me.exitId)) return exit;
        for (Exit exit : exits) {
            if ((me.road == null || me.road.equals(exit.transport)) && (me.region == null || me.region.equals(exit.region))) return exit;
        }
        for (Exit exit : exits) if (me.road != null && me.road.equals(exit.transport)) return exit;
        for (Exit exit : exits) if (me.region != null && me.region.equals(exit.region)) return exit;
        return exits.get(0);
    }

    private JSONObject switchExit(Install me, String host) throws Exception {
        Exit current = assignedExit(me);
        Exit next = null;
        if (host == null) {
            // No body: the next exit after the current one.
            next = exits.get((exits.indexOf(current) + 1) % exits.size());
        } else {
            // Every exit's host is 127.0.0.1, so an endpoint id is accepted here as well.
            if (host.equals(current.id) || host.equals("127.0.0.1")) next = current;
            for (Exit exit : exits) if (next == null && exit.id.equals(host)) next = exit;
            if (next == null) throw new Refusal(404, "unknown_exit", host);
        }
        me.exitId = next.id;
        return params(me, null, false);
    }

    private JSONObject choice(Install me, JSONObject body) throws Exception {
        String host = body.optString("host");
        String transport = body.optString("transport");
        for (Exit exit : exits) {
            if ((exit.id.equals(host) || "127.0.0.1".equals(host)) && exit.transport.equals(transport)) {
                me.exitId = exit.id;
                break;
            }
        }
        return params(me, null, false);
    }

    private JSONObject roadChoice(Install me, JSONObject body) throws Exception {
        String transport = body.optString("transport");
        if (transport.equals("auto")) {
            // "auto" drops the road wish: the exit is chosen by region again.
            me.road = null;
            me.exitId = null;
            return params(me, null, false);
        }
        boolean known = false;
        for (Exit exit : exits) known |= exit.transport.equals(transport);
        if (!known) throw new Refusal(400, "unknown_road", transport);
        me.road = transport;
        me.exitId = null;
        return params(me, null, false);
    }

    private JSONObject regionPref(Install me, JSONObject body) throws Exception {
        String region = body.isNull("region") ? null : body.optString("region");
        if (region != null) {
            boolean known = false;
            for (Exit exit : exits) known |= exit.region.equals(region);
            if (!known) throw new Refusal(400, "unknown_region", region);
        }
        me.region = region;
        me.exitId = null;
        return params(me, null, false);
    }

    private JSONObject routingMode(Install me, JSONObject body) throws Exception {
        String mode = body.optString("mode");
        if (!mode.equals("list") && !mode.equals("all")) throw new Refusal(400, "bad_mode", mode);
        me.routingMode = mode;
        return params(me, null, false);
    }

    private JSONObject cataloguePage(String after) {
        int start = 0;
        if (after != null && !after.isEmpty()) {
            start = -1;
            for (int i = 0; i < services.size(); i++) if (services.get(i).optString("slug").equals(after)) start = i + 1;
            if (start < 0) throw new Refusal(400, "bad_cursor", after);
        }
        int end = Math.min(services.size(), start + CATALOGUE_PAGE);
        JSONObject page = obj("version", catalogueVersion(), "services", new JSONArray(services.subList(start, end)));
        if (end < services.size()) put(page, "next", services.get(end - 1).optString("slug"));
        return page;
    }

    private String catalogueVersion() {
        try {
            return hex(Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(new JSONArray(services).toString().getBytes(StandardCharsets.UTF_8)), 6));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private JSONObject doors() {
        return obj("kind", "doors", "issuedAt", now(),
                "doors", new JSONArray().put(obj("name", "stand-in", "addresses", new JSONArray().put("127.0.0.1:" + door.getAddress().getPort()))));
    }

    // ---- reports, telemetry, rating -------------------------------------------------------

    /** Records a first-run step ({run, step, platform, build, reason?, lab}); a step needs a run and a name. */
    private JSONObject firstRun(JSONObject body) {
        if (body.optString("run").isEmpty() || body.optString("step").isEmpty()) throw new Refusal(400, "bad_step", null);
        firstRunSteps.add(body);
        return obj("ok", true);
    }

    /** The first-run steps received so far, as "run/step". */
    public synchronized List<String> firstRunSteps() {
        List<String> steps = new ArrayList<>();
        for (JSONObject step : firstRunSteps) steps.add(step.optString("run") + "/" + step.optString("step"));
        return steps;
    }

    private JSONObject report(Install me, JSONObject body) {
        put(body, "installId", me.id);
        reports.add(body);
        return obj("ok", true);
    }

    private JSONObject postRates(Install me, JSONObject body) {
        JSONArray samples = body.optJSONArray("samples");
        JSONArray events = body.optJSONArray("events");
        int s = samples == null ? 0 : samples.length();
        int e = events == null ? 0 : events.length();
        rateSamplesTotal += s;
        rateEventsTotal += e;
        for (int i = 0; i < e; i++) {
            JSONObject event = events.optJSONObject(i);
            if (event != null) rateEvents.add(event);
        }
        while (rateEvents.size() > 500) rateEvents.remove(0);
        return obj("kind", "rates", "samples", s, "events", e);
    }

    private boolean rated(Install me) {
        for (JSONObject rating : ratings) if (rating.optString("installId").equals(me.id)) return true;
        return false;
    }

    private JSONObject rating(Install me, JSONObject body) {
        int stars = body.optInt("stars", 0);
        if (stars < 1 || stars > 5) throw new Refusal(400, "bad_stars", String.valueOf(stars));
        ratings.add(obj("installId", me.id, "stars", stars, "text", emptyToNull(body.optString("text"))));
        return obj("ok", true);
    }

    // ---- account, pairing ----------------------------------------------------------------

    private List<Install> installsOf(Account account) {
        List<Install> list = new ArrayList<>();
        for (Install install : installs.values()) if (install.account == account) list.add(install);
        return list;
    }

    private JSONObject account(Install me) {
        List<Install> mine = installsOf(me.account);
        int phones = 0;
        for (Install install : mine) if (install.platform.startsWith("android")) phones++;
        return obj("plusUntil", me.account.plusUntil, "referralCode", me.account.referralCode,
                "devices", mine.size(), "deviceSlots", DEVICE_SLOTS, "trialUntil", 0L,
                "phones", phones, "phoneSlots", PHONE_SLOTS,
                "desktops", mine.size() - phones, "desktopSlots", DESKTOP_SLOTS);
    }

    private JSONObject referral(Install me) {
        return obj("days", REFERRAL_DAYS, "joined", me.account.joined.size(), "daysEarned", 0);
    }

    /** Days are never given; another account's invite code is taken for none and counts this account as joined. */
    private JSONObject redeem(Install me, String code) {
        for (Account account : accounts.values()) {
            if (account != me.account && account.referralCode.equals(code.trim().toUpperCase())) {
                return obj("days", 0, "linked", account.joined.add(me.account.id));
            }
        }
        throw new Refusal(403, "not_redeemable", "this account cannot redeem codes");
    }

    private JSONObject deleteAccount(Install me) {
        Account account = me.account;
        for (Install install : installsOf(account)) {
            byToken.remove(install.token);
            installs.remove(install.id);
        }
        accounts.remove(account.id);
        pairCodes.values().removeIf(c -> c.target.equals(account.id) || !installs.containsKey(c.target) && c.kind.equals("tv"));
        return obj("deleted", true);
    }

    private JSONObject newPairCode(String kind, String target) {
        long now = now();
        pairCodes.values().removeIf(c -> c.expiresAt < now || c.target.equals(target));
        String code;
        do {
            code = code(8);
        } while (pairCodes.containsKey(code));
        PairCode pc = new PairCode();
        pc.kind = kind;
        pc.target = target;
        pc.expiresAt = now + CODE_TTL_SECONDS;
        pairCodes.put(code, pc);
        return obj("code", code, "expiresAt", pc.expiresAt);
    }

    /**
     * kind "account": the caller joins the account that showed the code. kind "tv": the TV that
     * showed the code joins the caller's account.
     */
    private JSONObject pair(Install me, String code, String kind) {
        PairCode pc = pairCodes.get(code.trim().toUpperCase());
        if (pc == null || !pc.kind.equals(kind) || pc.expiresAt < now()) throw new Refusal(403, "not_pairable", "no such code");
        Install joining = kind.equals("tv") ? installs.get(pc.target) : me;
        Account target = kind.equals("tv") ? me.account : accounts.get(pc.target);
        if (joining == null || target == null) throw new Refusal(403, "not_pairable", "the code's device or account is gone");
        if (joining.account == target) throw new Refusal(403, "not_pairable", "already on this account");
        if (installsOf(target).size() >= DEVICE_SLOTS) throw new Refusal(403, "not_pairable", "no free device slot");
        pairCodes.remove(code.trim().toUpperCase());
        Account old = joining.account;
        joining.account = target;
        if (installsOf(old).isEmpty()) accounts.remove(old.id);
        return obj("ok", true, "devices", installsOf(target).size());
    }

    // ---- notices, support, broadcasts ----------------------------------------------------

    private int unreadReplies(Account account) {
        int n = 0;
        for (JSONObject m : account.thread) if (m.optString("from").equals("operator") && m.optLong("seq") > account.readMsgSeq) n++;
        return n;
    }

    private int unreadBroadcasts(Account account) {
        int n = 0;
        for (JSONObject b : broadcasts) if (b.optLong("seq") > account.readBcastSeq) n++;
        return n;
    }

    private JSONObject notices(Install me) {
        return obj("replies", unreadReplies(me.account), "broadcasts", unreadBroadcasts(me.account),
                "update", update == null ? JSONObject.NULL : update, "expiresAt", me.account.plusUntil, "plusUntil", me.account.plusUntil);
    }

    private JSONObject unread(Account account) {
        return obj("replies", unreadReplies(account), "broadcasts", unreadBroadcasts(account));
    }

    private long appendMessage(Account account, String from, String text, boolean urgent) {
        long seq = ++account.msgSeq;
        account.thread.add(obj("seq", seq, "from", from, "text", text, "urgent", urgent));
        return seq;
    }

    private JSONObject sendSupport(Install me, String text) {
        if (text.isBlank()) throw new Refusal(400, "empty_message", null);
        if (text.length() > 4000) throw new Refusal(400, "message_too_long", null);
        long seq = appendMessage(me.account, "user", text, false);
        return obj("seq", seq);
    }

    /** Messages after a sequence number, the oldest dropped until the reply fits the client's cap. */
    private JSONObject messages(Account account, long afterSeq) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject m : account.thread) if (m.optLong("seq") > afterSeq) list.add(m);
        return fitted("messages", list);
    }

    private JSONObject broadcastsAfter(long afterSeq) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject b : broadcasts) if (b.optLong("seq") > afterSeq) list.add(b);
        return fitted("broadcasts", list);
    }

    private JSONObject fitted(String key, List<JSONObject> list) {
        JSONObject reply = obj(key, new JSONArray(list));
        while (!list.isEmpty() && reply.toString().getBytes(StandardCharsets.UTF_8).length > REPLY_CAP - 200) {
            list.remove(0);
            reply = obj(key, new JSONArray(list));
        }
        return reply;
    }

    private JSONObject markRead(Account account, JSONObject body) {
        if (body.optBoolean("all", false)) {
            account.readMsgSeq = account.msgSeq;
            account.readBcastSeq = broadcastSeq;
        } else {
            account.readMsgSeq = Math.max(account.readMsgSeq, Math.min(account.msgSeq, body.optLong("msgSeq", 0)));
            account.readBcastSeq = Math.max(account.readBcastSeq, Math.min(broadcastSeq, body.optLong("bcastSeq", 0)));
        }
        return unread(account);
    }

    /** A service request from the app's form: "applied" when it names a listed service, else queued as "new". */
    private JSONObject sendServiceRequest(String text) {
        if (text.isEmpty()) throw new Refusal(400, "empty_request", null);
        String status = "new";
        for (JSONObject service : services) {
            if (service.optString("name").equalsIgnoreCase(text) || service.optString("slug").equalsIgnoreCase(text)) status = "applied";
        }
        String id = "sr-" + hex(bytes(4));
        serviceRequests.add(obj("id", id, "text", text, "status", status, "name", null, "domains", new JSONArray()));
        return obj("id", id, "status", status);
    }

    private JSONObject removeServiceRequest(String id) {
        for (Iterator<JSONObject> it = serviceRequests.iterator(); it.hasNext(); ) {
            if (it.next().optString("id").equals(id)) {
                it.remove();
                return obj("removed", id);
            }
        }
        throw new Refusal(404, "unknown_request", id);
    }

    // ---- exit side: vantage, measure, speed test ------------------------------------------

    /**
     * Who the connection came from, and whether that is one of our exits (every exit is 127.0.0.1).
     * Every device is 127.0.0.1 too, so a probe is taken to come through the exit of the parameter
     * set served last: a refused exit carries none, and the probe is refused.
     */
    private JSONObject vantage(HttpExchange ex, String n) {
        if (n == null || n.isEmpty()) throw new Refusal(400, "no_nonce", null);
        if (servedExit != null && servedExit.relay.refused()) throw new Refusal(503, "exit_down", servedExit.id);
        String src = ex.getRemoteAddress().getAddress().getHostAddress();
        return obj("kind", "vantage", "n", n, "src", src, "ours", vantageOurs != null ? vantageOurs : src.equals("127.0.0.1"));
    }

    private void speedTest(HttpExchange ex) throws IOException {
        long from = 0, to = SPEED_FILE_BYTES - 1;
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=")) {
            String[] parts = range.substring(6).split("-", 2);
            from = parseLong(parts[0], 0);
            if (parts.length > 1 && !parts[1].isEmpty()) to = Math.min(to, parseLong(parts[1], to));
            if (from > to || from >= SPEED_FILE_BYTES) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + SPEED_FILE_BYTES);
                plain(ex, 416, new byte[0]);
                return;
            }
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + SPEED_FILE_BYTES);
            download(ex, 206, to - from + 1);
            return;
        }
        download(ex, 200, SPEED_FILE_BYTES);
    }

    /** The installer, whole or from a "bytes=N-" range; a set cut closes the reply early, once. */
    private void apkDownload(HttpExchange ex) throws IOException {
        byte[] bytes;
        int cut;
        synchronized (this) {
            bytes = apk;
            cut = apkCut;
            apkCut = -1;
        }
        int from = 0;
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=")) from = (int) Math.min(bytes.length, parseLong(range.substring(6).split("-", 2)[0], 0));
        if (from > 0) ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (bytes.length - 1) + "/" + bytes.length);
        ex.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
        ex.sendResponseHeaders(from > 0 ? 206 : 200, bytes.length - from);
        OutputStream out = ex.getResponseBody();
        out.write(bytes, from, cut >= 0 ? Math.min(cut, bytes.length - from) : bytes.length - from);
        out.flush();
        if (cut < 0) out.close();
    }

    private void download(HttpExchange ex, int status, long length) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.sendResponseHeaders(status, length == 0 ? -1 : length);
        byte[] chunk = new byte[65536];
        random.nextBytes(chunk);
        try (OutputStream out = ex.getResponseBody()) {
            for (long left = length; left > 0; left -= chunk.length) out.write(chunk, 0, (int) Math.min(left, chunk.length));
        }
    }

    // ---- envelope and helpers -------------------------------------------------------------

    /** Writes {"payload":<payload>,"sig":"<base64url(Ed25519(payload bytes))>"}. */
    private void signed(HttpExchange ex, int status, JSONObject payload) throws IOException {
        byte[] body = envelope(payload.toString().getBytes(StandardCharsets.UTF_8));
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    byte[] envelope(byte[] payload) {
        try {
            Signature signer = Signature.getInstance("Ed25519");
            signer.initSign(signKey);
            signer.update(payload);
            String sig = Base64.getUrlEncoder().encodeToString(signer.sign());
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write("{\"payload\":".getBytes(StandardCharsets.UTF_8));
            out.write(payload);
            out.write((",\"sig\":\"" + sig + "\"}").getBytes(StandardCharsets.UTF_8));
            return out.toByteArray();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void plain(HttpExchange ex, int status, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "text/plain");
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] readBody(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) >= 0; ) {
            out.write(buf, 0, n);
            if (out.size() > 262144) throw new Refusal(413, "too_large", null);
        }
        return out.toByteArray();
    }

    private static JSONObject json(byte[] raw) {
        if (raw.length == 0) return new JSONObject();
        try {
            return new JSONObject(new String(raw, StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new Refusal(400, "bad_json", e.getMessage());
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null) return map;
        for (String part : raw.split("&")) {
            int eq = part.indexOf('=');
            String key = eq < 0 ? part : part.substring(0, eq);
            String value = eq < 0 ? "" : part.substring(eq + 1);
            map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return map;
    }

    /** Builds a JSONObject from key/value pairs; a null value leaves the key out. */
    static JSONObject obj(Object... kv) {
        JSONObject o = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) put(o, (String) kv[i], kv[i + 1]);
        return o;
    }

    static void put(JSONObject o, String key, Object value) {
        try {
            o.put(key, value);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] rawEd25519(PublicKey key) {
        byte[] x509 = key.getEncoded();
        return Arrays.copyOfRange(x509, x509.length - 32, x509.length);
    }

    /** The SSH wire blob of an Ed25519 key: string "ssh-ed25519", string key. */
    private static byte[] sshBlob(byte[] pub) {
        byte[] name = "ssh-ed25519".getBytes(StandardCharsets.US_ASCII);
        return ByteBuffer.allocate(8 + name.length + pub.length).putInt(name.length).put(name).putInt(pub.length).put(pub).array();
    }

    /** The 32 key bytes of "ssh-ed25519 <base64 blob>", or null when it is not one. */
    private static byte[] parseSshEd25519(String line) {
        if (line == null || !line.startsWith("ssh-ed25519 ")) return null;
        try {
            String[] parts = line.split(" ");
            ByteBuffer blob = ByteBuffer.wrap(Base64.getDecoder().decode(parts[1]));
            byte[] name = new byte[blob.getInt()];
            blob.get(name);
            if (!new String(name, StandardCharsets.US_ASCII).equals("ssh-ed25519")) return null;
            int len = blob.getInt();
            if (len != 32) return null;
            byte[] pub = new byte[32];
            blob.get(pub);
            return pub;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** "SHA256:" + Base64(sha256(blob)) without padding, as the device computes it. */
    private static String fingerprint(byte[] blob) throws Exception {
        String b64 = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(blob));
        return "SHA256:" + b64.replace("=", "");
    }

    private static boolean verify(byte[] pub, byte[] message, byte[] sig) {
        try {
            byte[] x509 = Arrays.copyOf(ED25519_X509_PREFIX, ED25519_X509_PREFIX.length + 32);
            System.arraycopy(pub, 0, x509, ED25519_X509_PREFIX.length, 32);
            PublicKey key = KeyFactory.getInstance("Ed25519").generatePublic(new X509EncodedKeySpec(x509));
            Signature verifier = Signature.getInstance("Ed25519");
            verifier.initVerify(key);
            verifier.update(message);
            return verifier.verify(sig);
        } catch (Exception e) {
            return false;
        }
    }

    private byte[] bytes(int n) {
        byte[] b = new byte[n];
        random.nextBytes(b);
        return b;
    }

    private String code(int length) {
        String alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) sb.append(alphabet.charAt(random.nextInt(alphabet.length())));
        return sb.toString();
    }

    private static String b64url(byte[] b) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    private static String emptyToNull(String s) {
        return s == null || s.isBlank() ? null : s;
    }

    private static long parseLong(String s, long fallback) {
        try {
            return s == null ? fallback : Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    /** Runs the stand-in alone: java stubs.controlplane.ControlPlaneStub [port]. */
    public static void main(String[] args) throws Exception {
        ControlPlaneStub stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("control-plane stand-in on " + stub.baseUrl());
        System.out.println("verify key " + stub.publicKeyBase64());
        Thread.currentThread().join();
    }
}

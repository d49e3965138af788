/*
 * Measures one candidate server. It binds TunnelService, picks the account endpoint that matches
 * the candidate (or builds a bare SSH one), starts a libbox command server on a free local port
 * with a probe profile, then downloads through it and checks the exit address. The outcome is a
 * speed with its transport and an Integer, or "no answer" if that fails. It is written under
 * ladderId with ProbeService.writeResultFile. The constructor only stores arguments. run does all
 * the work on whatever thread runs it, and ends by stopping the service and killing its own
 * process, so nothing queued after it in that process runs.
 */
package ai.zalvara.tunnel;

import android.content.Intent;
import android.util.Log;

import io.nekohasekai.libbox.Libbox;
import io.nekohasekai.libbox.OverrideOptions;
import io.nekohasekai.libbox.SetupOptions;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Iterator;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import kotlin.Pair;
import kotlin.Result;
import kotlin.ResultKt;
import kotlin.collections.CollectionsKt;
import kotlin.io.CloseableKt;
import kotlin.jvm.internal.Intrinsics;

public final class ProbeTask implements Runnable {
    public final ProbeService service;
    public final String candidate;
    public final int index;
    public final String address;
    public final String host;
    public final String secret;
    public final int remotePort;
    public final AtomicReference resultRef;
    public final String ladderId;
    public final String preferredTag;
    public final int startId;
    public final ProbeResultListener connection;
    public final CountDownLatch ready;

    public ProbeTask(ProbeService service, String candidate, int index, String address, String host, String secret, int remotePort, AtomicReference resultRef, String ladderId, String preferredTag, int startId, ProbeResultListener connection, CountDownLatch ready) {
        this.service = service;
        this.candidate = candidate;
        this.index = index;
        this.address = address;
        this.host = host;
        this.secret = secret;
        this.remotePort = remotePort;
        this.resultRef = resultRef;
        this.ladderId = ladderId;
        this.preferredTag = preferredTag;
        this.startId = startId;
        this.connection = connection;
        this.ready = ready;
    }

    @Override
    public final void run() {
        ProbeService probeService = this.service;
        String candidate = this.candidate;
        String address = this.address;
        String host = this.host;
        String secret = this.secret;
        int remotePort = this.remotePort;
        String ladderId = this.ladderId;
        ProbeResultListener connection = this.connection;
        CountDownLatch ready = this.ready;

        try {
            // Flag 1 is Context.BIND_AUTO_CREATE. The latch is given up to five seconds, and a
            // timeout or bind failure is swallowed, so the code below continues with whatever
            // resultRef holds at that point, which may still be unset.
            probeService.bindService(new Intent(probeService, TunnelService.class), connection, 1);
            ready.await(5L, TimeUnit.SECONDS);
        } catch (Throwable th) {
            ResultKt.createFailure(th);
        }

        CallbackBinder binder = (CallbackBinder) this.resultRef.get();
        // Set once a successful result has been written, so no "no answer" result follows
        boolean reported = false;
        try {
            Object params;
            try {
                params = AccountStore.loadParams(probeService);
            } catch (Throwable th) {
                params = ResultKt.createFailure(th);
            }
            // A failed load becomes null, which leaves the endpoint search empty and passes a null
            // domain to the profile builder.
            Params accountInfo = (Params) (params instanceof Result.Failure ? null : params);

            // index doubles as the port. An account endpoint is reused only when its host equals
            // candidate and its port equals index; otherwise a bare "probe" endpoint with ssh
            // transport and no roads is built from candidate, index and address.
            int port = this.index;
            Endpoint endpoint = null;
            if (accountInfo != null) {
                Iterable endpoints = accountInfo.endpoints;
                if (endpoints != null) {
                    Iterator iterator = endpoints.iterator();
                    while (iterator.hasNext()) {
                        Endpoint item = (Endpoint) iterator.next();
                        if (item.host.equals(candidate) && item.port == port) {
                            endpoint = item;
                            break;
                        }
                    }
                }
            }
            if (endpoint == null) {
                endpoint = new Endpoint("probe", candidate, port, address, "probe", "ssh", CollectionsKt.emptyList(), null, null, null, null, null, null, null,
                        null, null, null, null, null, null, null, null, null, null, null, false, null,
                        false);
            }

            String preferredTransport = this.preferredTag;
            String transport = "ssh";
            // The transport changes only when preferredTag is set and differs from the endpoint's:
            // "ssh" forces the SSH transport, any other tag takes the first road with that
            // transport, and if no road matches, the endpoint stays as it was.
            if (preferredTransport != null && !preferredTransport.equals(endpoint.transport)) {
                if (!preferredTransport.equals("ssh")) {
                    RoadConfig option = null;
                    Iterator iterator = endpoint.roads.iterator();
                    while (iterator.hasNext()) {
                        RoadConfig item = (RoadConfig) iterator.next();
                        if (Intrinsics.areEqual(item.transport, preferredTransport)) {
                            option = item;
                            break;
                        }
                    }
                    if (option != null) {
                        endpoint = endpoint.withRoad(option);
                    }
                } else {
                    endpoint = endpoint.withSshTransport();
                }
            }

            Identity deviceKey = DeviceKeys.INSTANCE.identity(probeService);
            // Binding port 0 lets the system choose a free port. The socket is closed again so
            // that the probe profile can use that number, and a failure while reading the port
            // closes the socket before rethrowing.
            ServerSocket serverSocket = new ServerSocket(0);
            int localPort;
            try {
                localPort = serverSocket.getLocalPort();
            } catch (Throwable th) {
                CloseableKt.closeFinally(serverSocket, th);
                throw th;
            }
            serverSocket.close();

            String profile = NetProbes.buildProbeProfile(endpoint, deviceKey, host, localPort, accountInfo != null ? accountInfo.domain : null);
            // transport stays "ssh" for the log and the result unless ProfileBuilder returns an
            // outbound for this endpoint; in that case the endpoint's own transport is reported.
            if (ProfileBuilder.buildOutbound(endpoint, "probe", null, new BandwidthPolicy(null, null, null, null, null, null)) != null) {
                transport = endpoint.transport;
            }
            ProbePlatform probePlatform = new ProbePlatform(binder);
            ProbeCommandHandler handler = new ProbeCommandHandler();
            String absolutePath = probeService.getFilesDir().getAbsolutePath();
            // libbox works under files/probe-working, which is created first, keeps temp files in
            // the cache directory and keeps at most 100 log lines; setup must come before the
            // command server starts with the profile.
            SetupOptions setupOptions = new SetupOptions();
            setupOptions.setBasePath(absolutePath);
            String workingPath = absolutePath + "/probe-working";
            new File(workingPath).mkdirs();
            setupOptions.setWorkingPath(workingPath);
            setupOptions.setTempPath(probeService.getCacheDir().getAbsolutePath());
            setupOptions.setLogMaxLines(100L);
            Libbox.setup(setupOptions);
            Libbox.newCommandServer(handler, probePlatform).startOrReloadService(profile, new OverrideOptions());

            // A null pair means the download did not complete. Otherwise the first value is the
            // speed that the log reports in KB/s, and the second is an Integer that is saved with
            // the result.
            Socket speedSocket = NetProbes.openProbeSocket(localPort, remotePort, secret);
            Pair download;
            try {
                download = NetProbes.readProbeResult(speedSocket);
            } catch (Throwable th) {
                CloseableKt.closeFinally(speedSocket, th);
                throw th;
            }
            speedSocket.close();

            if (download != null) {
                double doubleValue = ((Number) download.getFirst()).doubleValue();
                // A second connection through the same local port checks the exit address. null
                // means no usable answer and false disqualifies the candidate; only true writes a
                // result and sets reported.
                Socket egressSocket = NetProbes.openProbeSocket(localPort, remotePort, secret);
                Boolean checkEgress;
                try {
                    checkEgress = NetProbes.checkEgress(egressSocket, secret);
                } catch (Throwable th) {
                    CloseableKt.closeFinally(egressSocket, th);
                    throw th;
                }
                egressSocket.close();
                if (checkEgress == null) {
                    Log.d("ProbeService", "candidate " + candidate + ": vantage answered nothing usable");
                } else if (!checkEgress) {
                    Log.d("ProbeService", "candidate " + candidate + ": egress NOT ours \u2014 disqualified");
                } else {
                    // Rounds to a whole number; for example, 1234.6 becomes "1235".
                    String format = String.format("%.0f", Arrays.copyOf(new Object[]{Double.valueOf(doubleValue)}, 1));
                    Log.d("ProbeService", "candidate " + candidate + ": " + format + " KB/s over " + transport + ", egress ours");
                    ProbeService.writeResultFile(ladderId, Double.valueOf(doubleValue), candidate, transport, (Integer) download.getSecond());
                    reported = true;
                }
            } else {
                Log.d("ProbeService", "candidate " + candidate + ": download incomplete");
            }
        } catch (Throwable th) {
            // Any throwable during the probe is logged and leaves reported false, so the "no
            // answer" result below is still written.
            Log.d("ProbeService", "candidate " + candidate + " failed (" + th.getClass().getSimpleName() + ": " + th.getMessage() + ")");
        }
        if (!reported) {
            ProbeService.writeResultFile(ladderId, null, "no answer", null, null);
        }
        try {
            probeService.unbindService(connection);
        } catch (Throwable th) {
            ResultKt.createFailure(th);
        }
        // stopSelf with this start's id does not stop the service if a newer start request has
        // arrived. killProcess then ends the process, including the libbox server started above.
        probeService.stopSelf(this.startId);
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}

/*
 * Holds two callbacks for TunnelService, picked by the constructor used. The first prepares a
 * socket to bypass the VPN: it binds the socket to the given network when there is one, falls back
 * to VpnService.protect, counts each success in a shared IntRef and returns whether either step
 * worked. The second receives each SetupProgress snapshot, stores it and its results on the
 * service, and passes it on to LaunchRegistry.saveGuidedProgress.
 */
package ai.zalvara.tunnel;

import android.net.Network;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.net.Socket;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

public final class SocketProtector implements Function1 {
    public final int kind;
    public final TunnelService service;
    /**
     * Holds a Network for kind 0, which may be null, and a NetworkProbeTask for kind 1.
     */
    public final Object network;
    /**
     * Holds the success counter IntRef for kind 0 and the PathIndexer for kind 1.
     */
    public final Object holder;

    public SocketProtector(Network network, TunnelService tunnelService, Ref.IntRef intRef) {
        this.kind = 0;
        this.network = network;
        this.service = tunnelService;
        this.holder = intRef;
    }

    public SocketProtector(TunnelService tunnelService, NetworkProbeTask networkProbeTask, PathIndexer pathIndexer) {
        this.kind = 1;
        this.service = tunnelService;
        this.network = networkProbeTask;
        this.holder = pathIndexer;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.kind) {
            case 0:
                final Network network = (Network) this.network;
                VpnService vpnService = this.service;
                final Ref.IntRef intRef = (Ref.IntRef) this.holder;
                Socket socket = (Socket) obj;
                Intrinsics.checkNotNullParameter(socket, "socket");
                // z starts true and is cleared only when binding was skipped or failed and protect
                // then failed as well.
                boolean z = true;
                // Binding to the given network comes first; protecting through the VPN service is the fallback
                boolean z2 = false;
                if (network != null) {
                    Object bindResult;
                    try {
                        network.bindSocket(socket);
                        bindResult = Boolean.TRUE;
                    } catch (Throwable e) {
                        bindResult = ResultKt.createFailure(e);
                    }
                    // A failure captured as a Result.Failure counts as not bound, so the protect path below
                    // still runs.
                    z2 = (Boolean) (bindResult instanceof Result.Failure ? Boolean.FALSE : bindResult);
                }
                if (!z2) {
                    Object protectResult;
                    // fromSocket hands back a duplicate of the descriptor, closed once protect has seen it.
                    try (ParcelFileDescriptor descriptor = ParcelFileDescriptor.fromSocket(socket)) {
                        protectResult = vpnService.protect(descriptor.getFd());
                    } catch (Throwable e) {
                        protectResult = ResultKt.createFailure(e);
                    }
                    // A false return from protect and a thrown error both count as failure.
                    if (!(Boolean) (protectResult instanceof Result.Failure ? Boolean.FALSE : protectResult)) {
                        z = false;
                    }
                }
                // Example: with three sockets, where one fails on both paths, the counter goes up
                // by 2 and that socket returns false.
                if (z) {
                    intRef.element++;
                }
                return Boolean.valueOf(z);
            default:
                TunnelService tunnelService = this.service;
                NetworkProbeTask networkProbeTask = (NetworkProbeTask) this.network;
                PathIndexer pathIndexer = (PathIndexer) this.holder;
                SetupProgress setupProgress = (SetupProgress) obj;
                // The service keeps the latest snapshot and its results. The same snapshot then
                // goes to saveGuidedProgress together with the service's roads and path choice and
                // the probe task and indexer given at construction.
                tunnelService.results = setupProgress.results;
                tunnelService.progress = setupProgress;
                LaunchRegistry.saveGuidedProgress(tunnelService, setupProgress, tunnelService.roads, networkProbeTask, pathIndexer, tunnelService.pathChoice);
                return Unit.INSTANCE;
        }
    }
}

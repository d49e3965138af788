package ai.zalvara.tunnel

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.net.TrafficStats
import android.net.VpnService
import android.os.ParcelFileDescriptor
import io.nekohasekai.libbox.CommandServer
import io.nekohasekai.libbox.CommandServerHandler
import io.nekohasekai.libbox.Libbox
import io.nekohasekai.libbox.OverrideOptions
import io.nekohasekai.libbox.SetupOptions
import io.nekohasekai.libbox.SystemProxyStatus
import io.nekohasekai.libbox.TunOptions
import java.io.File
import java.util.Collections
import org.json.JSONObject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Claims the device's VPN slot and runs sing-box in-process.
 */
class TunnelService : VpnService() {

    @JvmField val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var commandServer: CommandServer? = null
    var tunDescriptor: ParcelFileDescriptor? = null
    private var linkWatch: LinkWatch? = null
    private var pollJob: Job? = null
    private lateinit var platform: PlatformBridge

    /**
     * The endpoint chosen at the last bring-up, before any awg-to-ssh retreat.
     * Null before the first bring-up.
     */
    private var renderedEndpoint: Params.Endpoint? = null

    /**
     * Set when the link-loss path asks for another exit; cleared on every bring-up.
     */
    private var autoSwitched = false

    /**
     * Retreat one step within the exit before abandoning it: the first link loss
     * moves the session to SSH on the same node, and only a loss past that
     * rotates the exit. Reset when a start is requested.
     */
    private var preferSshThisSession = false

    /**
     * The live amneziawg-go sidecar, or null on a non-awg session. Held so it can
     * be rebound on a network change and stopped on teardown.
     */
    var awgProcess: AwgProcess? = null

    /** Whether a profile may route the whole of IPv6 into the tun; unset refuses it. */
    @Volatile var allowIpv6Default: Boolean? = null

    /** String resource currently shown on the notification. */
    @Volatile private var notified: Int = 0

    override fun onCreate() {
        super.onCreate()
        platform = PlatformBridge(this)
        // The speed watch idles until a session runs, for the whole life of the service.
        scope.launch(block = TunnelCoroutine(this, 2))
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // startForeground runs on every command, including stop, because a service started in the
        // foreground must promote itself promptly whatever the action.
        val initial = if (intent?.action == ACTION_STOP) R.string.state_stopping
            else R.string.state_starting
        startForeground(NOTIFICATION_ID, notification(getString(initial)))
        notified = initial

        when (intent?.action) {
            ACTION_STOP -> {
                Status.rememberIntent(this, on = false)
                // A deliberate stop: recorded as the user's, with its reason.
                Status.markUserStopped(this)
                Status.publishStopReason(this, "user stop (button, tile or widget)")
                SessionTracker.endSession(this, "user")
                stopTunnel()
                return START_NOT_STICKY
            }
            ACTION_RESTART -> restartTunnel()
            ACTION_MEASURE, ACTION_MEASURE_CANCEL -> {
                measureJob?.cancel()
                if (intent.action == ACTION_MEASURE) measure()
                else lockedPrefs().edit().putLong("path.measuringSince", 0L).putInt("path.measureDone", 0).apply()
                notifyState()
                return if (isRunning) START_STICKY else START_NOT_STICKY
            }
            ACTION_GUIDED -> startGuidedTest()
            else -> {
                Status.rememberIntent(this, on = true)
                startTunnel(intent?.getStringExtra("startOrigin") == "again")
            }
        }
        // Start and restart are sticky. A null intent on re-delivery falls into the else branch
        // and starts again.
        return START_STICKY
    }

    private fun startTunnel(again: Boolean) {
        // When already up, a repeated start neither reruns bring-up nor resets the SSH retreat.
        if (isRunning) return
        // Only a fresh start resets the SSH retreat. Restart and auto-switch call bringUp directly
        // and keep it.
        preferSshThisSession = false
        // A fresh start starts the online time again; its first up reading sets it (LinkSignal).
        lockedPrefs().edit().remove("link.onlineSince").apply()
        scope.launch { bringUp(again) }
    }

    /**
     * Provision if needed, then bring sing-box up against whatever the catalogue
     * currently endorses. Runs on start, restart and auto-switch.
     */
    private suspend fun bringUp(again: Boolean = false) {
        try {
            autoSwitched = false
            Status.publishAutoSwitched(this, false)
            Status.clearStopReason(this)
            // Flip first, so the connect below already runs against the new exit.
            // A "try another" start (origin "again") asks once; its own stop is no quick toggle.
            if (again) Provisioning.tryAnother(this) else if (Status.isQuickToggle(this)) Provisioning.switchExit(this)
            // The first run is the slow part; say that setup is in progress.
            if (!Provisioning.isActivated(this)) notify(R.string.setup_running)

            val outcome = Provisioning.ensure(this)
            val identity = DeviceKeys.identity(this)

            // Surface the provisioning note where the user can see it.
            outcome.note?.let { Status.publishNote(this, it) }

            // Once the retreat to SSH has been spent, this session stays over SSH.
            var endpoint = outcome.params.endpoint()
            if (preferSshThisSession) endpoint = endpoint.overSSH()
            renderedEndpoint = endpoint
            android.util.Log.i(
                "TunnelService", "bringUp: rendering ${endpoint.host}:${endpoint.port} " +
                    "transport=${endpoint.transport} preferSsh=$preferSshThisSession " +
                    "tuicPort=${endpoint.tuicPort}",
            )

            // An AmneziaWG session needs its sidecar up before the template is filled.
            if (endpoint.isAwg) {
                try {
                    // The sidecar has to exist before fill, and a failure here changes endpoint.
                    // The fill, the guard and the choice of link probe all use the post-retreat
                    // endpoint.
                    startAwgSidecar(endpoint)
                } catch (t: Throwable) {
                    // The sidecar would not start: carry the session down a rung,
                    // to SSH on the same exit, and say why.
                    android.util.Log.w(
                        "TunnelService", "awg would not start; retreating to ssh on the same exit", t,
                    )
                    Status.publishSwitchNote(
                        this, "awg would not start (${t.message}) \u2192 ssh on the same exit",
                    )
                    // renderedEndpoint keeps the awg endpoint. Only this bring-up uses SSH.
                    endpoint = endpoint.overSSH()
                }
            }

            // Routing "all" takes the all-traffic template (ProfileBuilder); the listed services the plain one (ProfileTemplate).
            val filled = if (outcome.params.circleScope == "all") ProfileBuilder.buildProfile(
                this, outcome.params, identity, AccountStore.loadCatalogue(this), outcome.params.primaryEndpoint()
                    .let { if (endpoint.transport == "ssh") it.withSshTransport() else it }, null, null, ListMode.ALL, false,
            ) else ProfileTemplate.fill(
                this, outcome.params, identity, outcome.catalogue, endpoint,
            )
            // Check the filled profile before it reaches the engine.
            val resolverAddress = outcome.params.vantage?.address
            ProfileGuard.require(
                filled, resolverAddress, outcome.params.loopbackFor(endpoint),
                localDnsTransport = platform.localDNSTransport() != null,
                transport = endpoint.transport,
            )
            val config = JSONObject(filled)
            config.put("log", JSONObject().apply {
                put("level", "warn")
                put("timestamp", true)
            })
            val json = config.toString()

            val base = filesDir.absolutePath
            val working = "$base/working"
            val cache = cacheDir.absolutePath
            File(working).mkdirs()
            val setup = SetupOptions().apply {
                basePath = base
                workingPath = working
                tempPath = cache
                logMaxLines = 500
            }
            Libbox.setup(setup)
            // Best effort: a failed stderr redirect does not stop the bring-up.
            runCatching { Libbox.redirectStderr("$base/stderr.log") }

            // Stored before checkConfig, so that a failing check reaches stopTunnel with the
            // server still recorded and tearDown closes it.
            val server = Libbox.newCommandServer(CommandHandler(), platform)
            server.start()
            commandServer = server
            // Validate before starting the service: a bad config fails audibly here.
            server.checkConfig(json)
            // This runs only after checkConfig returns, so a rejected config never starts the
            // service.
            server.startOrReloadService(json, OverrideOptions())

            // An awg session is judged by the sidecar's own handshake; other modes by
            // LinkWatch's probe of the exit.
            linkWatch = LinkWatch(
                this,
                onSignal = { notifyState(); runCatching { readWifi(this) } },
                onLinkLost = { autoSwitchAfterLinkLoss() },
                linkUpOverride = if (endpoint.isAwg) {
                    { awgLinkUp() }
                } else {
                    null
                },
            ).also { it.start() }
            // Set only after the engine and LinkWatch are up. notifyState and the poll loop do
            // nothing until then.
            isRunning = true
            SessionTracker.recordSessionStart(this, endpoint.transport)
            savePath(this, endpoint.transport, endpoint.region, outcome.params.primaryEndpoint().capacityMbps, endpoint.host)
            Status.publish(this, true)
            notifyState()
            android.util.Log.i("TunnelService", "started")

            reportOnce(outcome.params)
            // A provisioning result that was not fresh is refreshed through the tunnel.
            if (!outcome.fresh) {
                // This runs in its own coroutine so the bring-up does not wait on it.
                scope.launch { Provisioning.refreshThroughTunnel(this@TunnelService) }
            }
            // Keep checking the catalogue while the tunnel runs.
            startConfigPolling()
        } catch (e: Throwable) {
            android.util.Log.e("TunnelService", "start failed", e)
            Status.publishError(this, e.message ?: e.toString())
            // A bring-up that never came up is still a stop.
            Status.publishStopReason(this, "bring-up failed — see err:")
            // A failed bring-up goes through the same path as a stop, which ends in stopSelf.
            stopTunnel()
        }
    }

    private fun stopTunnel() {
        scope.launch {
            tearDown()
            Status.publish(this@TunnelService, false)
            // The ended session goes out with the queued rates and events.
            runCatching { SessionTracker.flushPending(this@TunnelService, null); RatesQueue.flush(this@TunnelService) }
            withContext(Dispatchers.Main) {
                stopForeground(STOP_FOREGROUND_REMOVE)
                // START_STICKY re-delivers onStartCommand(null, ...) unless the
                // service is allowed to die, which would make "stop" spring
                // back to life.
                stopSelf()
            }
        }
    }

    /**
     * Reconnect in place. The notification is retitled before the slow teardown.
     */
    private fun restartTunnel() {
        notify(R.string.connecting_detail)
        scope.launch {
            tearDown()
            Status.publish(this@TunnelService, false)
            bringUp()
        }
    }

    /**
     * On link loss, first retreat to SSH on the same exit. A session already
     * riding SSH asks for another exit instead, unless it already has.
     */
    internal fun autoSwitchAfterLinkLoss() {
        scope.launch {
            // renderedEndpoint is recorded before any sidecar retreat, so a session that dropped
            // to SSH only because awg would not start still counts as not riding SSH here, and
            // takes the same-exit step first.
            val ridingSsh = renderedEndpoint?.transport == "ssh" || preferSshThisSession
            if (ridingSsh) {
                // bringUp clears autoSwitched again, so this only drops further link-loss signals
                // that arrive before the next bring-up begins.
                if (autoSwitched) return@launch
                autoSwitched = true
                Status.publishAutoSwitched(this@TunnelService, true)
                Status.publishSwitchNote(this@TunnelService, "link_lost \u2192 asking for another exit")
                tearDown()
                Status.publish(this@TunnelService, false)
                Provisioning.switchExit(this@TunnelService)
                bringUp()
                return@launch
            }
            // Set before the teardown so the bringUp below renders overSSH(). Only startTunnel
            // clears it, so restarts and later exit rotations in this session stay on SSH.
            preferSshThisSession = true
            Status.publishSwitchNote(this@TunnelService, "link_lost \u2192 ssh on the same exit")
            tearDown()
            Status.publish(this@TunnelService, false)
            bringUp()
        }
    }

    /**
     * Re-runs provisioning on an interval while the tunnel is running.
     */
    private fun startConfigPolling() {
        // Cancelled first so a second bring-up does not stack two loops. tearDown leaves the job
        // running, and the isRunning check is what idles it between sessions.
        pollJob?.cancel()
        pollJob = scope.launch {
            while (isActive) {
                // CONFIG_POLL_MS is 5 * 60 * 1000 = 300000 ms, so one pass every five minutes.
                delay(CONFIG_POLL_MS)
                if (isRunning) {
                    // Failures are swallowed. The next tick tries again.
                    runCatching { Provisioning.ensure(this@TunnelService, true) }
                }
            }
        }
    }

    private fun reportOnce(params: Params) {
        scope.launch {
            // Without an install token nothing is reported.
            val token = Provisioning.installToken(this@TunnelService) ?: return@launch
            val endpoint = params.endpoint()
            val start = System.currentTimeMillis()
            // Give the link up to a minute to prove itself.
            val deadline = 60_000L
            // The link is polled about once a second, roughly 60 checks in all, before giving up
            // and reporting failure.
            while (System.currentTimeMillis() - start < deadline) {
                if (LinkSignal.current(this@TunnelService) == true) {
                    // The elapsed milliseconds since the start of the wait are reported as the
                    // time to link.
                    ControlPlaneClient.fromBuildConfig().reportConnection(
                        token, params.endpointId, endpoint.port, true,
                        System.currentTimeMillis() - start,
                        NetworkKind.current(this@TunnelService),
                    )
                    return@launch
                }
                delay(1_000)
            }
            // A failure is reported too.
            ControlPlaneClient.fromBuildConfig().reportConnection(
                token, params.endpointId, endpoint.port, false,
                null,
                NetworkKind.current(this@TunnelService),
            )
        }
    }

    private suspend fun tearDown() {
        // Stopped first, so no signal or link-loss callback is driven by the session being
        // dismantled.
        linkWatch?.stop(); linkWatch = null
        // A failing close is only logged. close runs even when closeService throws, the later
        // steps still run and the references are dropped.
        try {
            try { commandServer?.closeService() } finally { commandServer?.close() }
        } catch (t: Throwable) {
            android.util.Log.w("TunnelService", "close", t)
        }
        commandServer = null
        // Wrapped so that a failing sidecar stop cannot skip closing the tun descriptor.
        runCatching { awgProcess?.stop() }
        awgProcess = null
        runCatching { tunDescriptor?.close() }
        tunDescriptor = null
        isRunning = false
        // A short pause before the next session dials.
        kotlinx.coroutines.delay(200)
    }

    /**
     * Another app took the slot, or the permission was withdrawn.
     */
    override fun onRevoke() {
        android.util.Log.i("TunnelService", "revoked")
        Status.publishStopReason(
            this, "revoked — another tunnel app took the slot, or permission was withdrawn",
        )
        SessionTracker.endSession(this, "revoked")
        stopTunnel()
    }

    override fun onDestroy() {
        // Cleared before scope.cancel, because cancelling may abort a tearDown in flight that
        // would otherwise clear it.
        isRunning = false
        linkWatch?.stop(); linkWatch = null
        Status.publish(this, false)
        scope.cancel()
        super.onDestroy()
    }

    /**
     * Build the TUN. All route/address decisions come from the options sing-box
     * computed; they are only applied to the VpnService builder here.
     */
    fun openTun(options: TunOptions): Int {
        val builder = Builder()
            .setSession(getString(R.string.session_name))
            .setMtu(options.mtu)

        val inet4 = options.inet4Address
        while (inet4.hasNext()) {
            val prefix = inet4.next()
            builder.addAddress(prefix.address(), prefix.prefix())
        }
        val inet6 = options.inet6Address
        while (inet6.hasNext()) {
            val prefix = inet6.next()
            builder.addAddress(prefix.address(), prefix.prefix())
        }

        if (options.autoRoute) {
            // Mirror the engine's routes onto the builder, refusing a default route.
            var planted = 0
            val routes4 = options.inet4RouteAddress
            while (routes4.hasNext()) {
                val prefix = routes4.next()
                // A /0 prefix is a default route. It fails the whole bring-up instead of being
                // skipped.
                if (prefix.prefix() == 0) {
                    throw IllegalStateException(
                        "the profile asked for a default route (${prefix.address()}/0) — " +
                            "that is a full tunnel, which breaks the apps this product exists to keep working",
                    )
                }
                runCatching { builder.addRoute(prefix.address(), prefix.prefix()) }
                    .onFailure { t -> android.util.Log.w("TunnelService", "could not add route ${prefix.string()}", t) }
                // This counts routes that were attempted, so a route addRoute rejected still adds
                // to the count.
                planted += 1
            }
            // Only IPv4 must be non-empty. An empty IPv6 route set is accepted.
            if (planted == 0) {
                // An empty route set would carry nothing; a default in its place
                // would carry everything.
                throw IllegalStateException(
                    "the profile routed no addresses — the tun would carry nothing, and " +
                        "defaulting it to a full route would carry everything",
                )
            }
            var planted6 = 0
            val routes6 = options.inet6RouteAddress
            while (routes6.hasNext()) {
                val prefix = routes6.next()
                // The same /0 refusal applies to IPv6, but it is checked separately because
                // planted6 may be zero.
                if (prefix.prefix() == 0) {
                    throw IllegalStateException(
                        "the profile asked for a v6 default route (${prefix.address()}/0) — " +
                            "that would capture the whole device's IPv6 and refuse all of it",
                    )
                }
                runCatching { builder.addRoute(prefix.address(), prefix.prefix()) }
                    .onFailure { t ->
                        android.util.Log.w("TunnelService", "could not add v6 route ${prefix.string()}", t)
                    }
                planted6 += 1
            }
            android.util.Log.i("TunnelService", "routing $planted prefixes, $planted6 v6 prefixes (refused at the tun)")
            // What the profile routes, for the info panel.
            Status.publishRouting(this, ProfileTemplate.routingFor(Provisioning.catalogue(this), Provisioning.current(this)).domains.size, planted)
            // TunDns decides how the engine's resolver is placed on the tun.
            TunDns.apply(
                resolver = runCatching { options.dnsServerAddress.value }.getOrNull(),
                plantDns = { builder.addDnsServer(it) },
                excludeRoute = { addr, prefix -> builder.addRoute(addr, prefix) },
            )
        }

        val allow = ArrayList<String>()
        options.excludePackage.let { packages ->
            while (packages.hasNext()) allow.add(packages.next())
        }
        // The app's own package name is passed along with the engine's exclusion list.
        val excluded = TunExclusions.apply(allow, packageName) { builder.addDisallowedApplication(it) }
        if (allow.isNotEmpty()) {
            android.util.Log.i("TunnelService", "excluded ${excluded.size} of ${allow.size} packages: $excluded")
        }

        // Non-blocking mode is set on the descriptor handed to the engine.
        builder.setBlocking(false)
        // establish() is nullable: null means the VPN permission was revoked or
        // the slot is no longer ours.
        val fd = builder.establish()
            ?: throw IllegalStateException(getString(R.string.perm_revoked))
        // The service keeps the ParcelFileDescriptor and closes it in tearDown. The engine only
        // receives the raw int.
        tunDescriptor = fd
        // The raw int stays valid only while tunDescriptor is open.
        return fd.fd
    }

    /** Keeps sing-box's own sockets off the tun. */
    fun protectSocket(fd: Int): Boolean = protect(fd)

    /**
     * Tells the awg sidecar to rebind its socket after a network change.
     */
    fun rebindAwg() {
        awgProcess?.rebind()
    }

    /**
     * Bring up an amneziawg-go sidecar for an awg session.
     */
    private fun startAwgSidecar(endpoint: Params.Endpoint) {
        val host = endpoint.host
        // Each missing field throws. bringUp catches that and retreats to SSH on the same exit.
        val port = endpoint.awgPort ?: throw IllegalStateException("awg endpoint has no port")
        val serverPub = endpoint.awgServerPub
            ?: throw IllegalStateException("awg endpoint has no server public key")
        val assigned = endpoint.awgAddress
            ?: throw IllegalStateException("awg endpoint has no assigned address")
        val key = AwgKey.ensure(this)

        awgProcess = AwgProcess.start(
            this,
            assigned,
            key.privateKey,
            serverPub,
            "$host:$port",
            1280,
            10809,
            AWG_JUNK_PARAMS,
        )
        android.util.Log.i("TunnelService", "awg sidecar up -> $host:$port as $assigned")
    }

    /**
     * Whether the sidecar has handshaken recently. null means no report yet and
     * is treated as no evidence rather than as a stall.
     */
    private fun awgLinkUp(): Boolean? {
        // With no sidecar there is nothing to judge, so the result is no evidence rather than
        // down.
        val tunnel = awgProcess ?: return null
        // A dead sidecar is the peer not answering, not missing evidence.
        if (!tunnel.isAlive()) return false
        val status = tunnel.status() ?: return null
        // A negative age means no handshake has happened, which counts as a stall rather than as
        // missing evidence.
        if (status.handshakeAgeSeconds < 0) return false
        // The age must fall in 0..180 seconds and some bytes must have been received. For example,
        // age 120 with rxBytes 0 gives false, and age 200 gives false.
        return status.handshakeAgeSeconds in 0..AWG_HANDSHAKE_STALE_SECONDS &&
            // A fresh handshake alone is not enough; bytes must have flowed too.
            status.rxBytes > 0
    }

    private inner class CommandHandler : CommandServerHandler {
        override fun serviceStop() = stopTunnel()
        /**
         * A reload from the engine only resets networking. It does not re-provision.
         */
        override fun serviceReload() { commandServer?.resetNetwork() }
        override fun getSystemProxyStatus(): SystemProxyStatus =
            SystemProxyStatus().apply { setAvailable(false); setEnabled(false) }
        override fun setSystemProxyEnabled(enabled: Boolean) {
            // Reported as unavailable above, so the engine is not expected to call this.
            throw UnsupportedOperationException("no system proxy on Android")
        }
        override fun writeDebugMessage(message: String) {
            // Engine output lands in logcat at debug level.
            android.util.Log.d("TunnelService", message)
        }
    }

    private fun notification(text: String): Notification {
        val channelId = CHANNEL
        val nm = getSystemService(NotificationManager::class.java)
        // The channel is created once and reused afterwards.
        if (nm.getNotificationChannel(channelId) == null) {
            NotificationChannel(
                channelId, getString(R.string.notif_title), NotificationManager.IMPORTANCE_LOW,
            ).apply { setShowBadge(false); nm.createNotificationChannel(this) }
        }
        // Distinct request codes keep the open and stop PendingIntents apart.
        val open = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE,
        )
        val stop = PendingIntent.getService(
            this, 1,
            Intent(this, TunnelService::class.java).setAction(ACTION_STOP),
            PendingIntent.FLAG_IMMUTABLE,
        )
        return Notification.Builder(this, channelId)
            .setContentTitle(getString(R.string.notif_title))
            .setContentText(text)
            .setSmallIcon(R.drawable.ic_tile)
            .setContentIntent(open)
            .addAction(Notification.Action.Builder(null, "Disconnect", stop).build())
            .setOngoing(true)
            .build()
    }

    /**
     * Updates the notification from the shared surface state while the tunnel
     * runs, and only when the text would change.
     */
    internal fun notifyState() {
        if (!isRunning) return
        val state = Status.surfaceState(this)
        // The text is not reposted when the shown resource already matches.
        if (state.notification == notified) return
        notify(state.notification)
        // A changed line is a changed state (link up, lost, wrong place): the tile and widget follow.
        Status.refreshSurfaces(this)
    }

    private fun notify(textRes: Int) {
        // Recorded before posting, so notifyState compares against what was last requested.
        notified = textRes
        val nm = getSystemService(NotificationManager::class.java)
        nm.notify(NOTIFICATION_ID, notification(getString(textRes)))
    }

    // ---- Speed watch, stall recovery and exit switching (TunnelCoroutine, SpeedProbe, SpeedWatch) ----

    /** Start of the open speed window (elapsedRealtime ms); 0 when no window is open. */
    @JvmField @Volatile var windowStartedAt = 0L

    /** [totalBytes] at the start of the open window. */
    @JvmField @Volatile var windowStartBytes: Long? = null

    /** KB/s of the last closed windows, null for a window too small to rate; guarded by itself. */
    @JvmField val windowSamples = ArrayDeque<Double?>()

    /** KB/s of the last vantage probes, null for a probe without an answer; guarded by itself. */
    @JvmField val probeHistory = ArrayDeque<Double?>()

    /** Whether the last closed window carried too little to rate. */
    @JvmField @Volatile var lastWindowIdle = false

    /** Key of the network underneath the tunnel that the samples belong to. */
    @JvmField @Volatile var networkId: String? = null

    /** Rate history per network, kept here and saved by [SpeedWatch.saveScore]. */
    @JvmField @Volatile var networkScore: Store = RateHistory.EMPTY

    /** Transport of the network underneath ("wifi", "cellular", ...). */
    @JvmField @Volatile var transport: String? = null

    /** elapsedRealtime of the last parameter refresh; 0 makes the next one due. */
    @JvmField @Volatile var lastRefreshAt = 0L

    /** elapsedRealtime of the last speed check; 0 makes the next one due. */
    @JvmField @Volatile var lastSpeedCheckAt = 0L

    /** Speed checks run on this network. */
    @JvmField @Volatile var speedCheckCount = 0

    @JvmField @Volatile var speedCheckRunning = false
    @JvmField @Volatile var refreshRunning = false

    /** The one switch probe of a session has been started. */
    @JvmField @Volatile var switchProbeStarted = false
    @JvmField @Volatile var switchInProgress = false

    /** The one speed-based switch of a session has been tried. */
    @JvmField @Volatile var switchAttempted = false

    /** Move phases launched by [runPhase] and not yet finished. */
    @JvmField val pendingSwitches: MutableSet<Job> = Collections.synchronizedSet(HashSet())

    /** The slow policy fired in this session. */
    @JvmField @Volatile var slowTriggered = false

    /** First-hop readings (wall-clock ms, reading), newest last; guarded by itself. */
    @JvmField val hopMonitor = ArrayDeque<Pair<Long, Hop>>()

    /** Direct speed readings that failed in a row. */
    @JvmField @Volatile var directFailures = 0

    /** Bytes of the last vantage window measurement, null when it gave no sample. */
    @JvmField @Volatile var windowBytes: Int? = null

    /** "auto" lets the speed watch move the session; a running phase puts its own mode here. */
    @Volatile var mode = "auto"

    /** Bytes this app moved since boot, which is all the traffic the in-process engine carries. */
    fun totalBytes(): Long {
        val uid = android.os.Process.myUid()
        return TrafficStats.getUidRxBytes(uid).coerceAtLeast(0L) + TrafficStats.getUidTxBytes(uid).coerceAtLeast(0L)
    }

    /** Queues one speed sample for the rates endpoint. */
    fun logSpeedSample(kind: String, kbps: Double, hop: String?, bytes: Int?) {
        val sample = JSONObject().put("kind", kind).put("kbps", kbps).put("at", currentTime())
            .put("netType", transport ?: "unknown").put("networkKey", networkId)
        if (hop != null) sample.put("host", hop)
        if (bytes != null) sample.put("bytes", bytes)
        synchronized(RatesQueue) {
            val queue = rateQueue(this)
            queue.put(sample)
            saveRateQueue(this, trimQueue(queue), false)
        }
    }

    /** Queues one event for the rates endpoint: [kbps] before and [after] an action. */
    fun logEvent(action: String, detail: String, kbps: Double?, after: Double?) {
        val event = JSONObject().put("action", action).put("detail", detail).put("at", currentTime())
            .put("netType", transport ?: "unknown").put("networkKey", networkId)
        if (kbps != null) event.put("kbps", kbps)
        if (after != null) event.put("kbpsAfter", after)
        RatesQueue.addEvent(this, event)
    }

    /** Keeps the last direct reading for the debug rows. */
    fun logDirectDebug(kbps: Double?, ruKbps: Double?, url: String) {
        val time = java.text.SimpleDateFormat("HH:mm:ss", java.util.Locale.US).format(java.util.Date())
        lockedPrefs().edit().putString(
            "debug.direct",
            "$time direct ${kbps?.let { String.format(java.util.Locale.US, "%.0f", it) } ?: "-"} · ru " +
                "${ruKbps?.let { String.format(java.util.Locale.US, "%.0f", it) } ?: "-"} KB/s · ${java.net.URI(url).host}",
        ).apply()
    }

    /**
     * Runs [block] as the service's [phase]: the speed watch stays off the switch while it runs,
     * and auto mode is back once it ends, whether it moved or failed.
     */
    fun runPhase(phase: ServicePhase, block: suspend () -> Unit) {
        switchInProgress = true
        mode = phase.mode
        val job = scope.launch(start = kotlinx.coroutines.CoroutineStart.LAZY) {
            try {
                block()
            } catch (t: Throwable) {
                if (t is kotlinx.coroutines.CancellationException) throw t
                android.util.Log.w("TunnelService", "phase ${phase.name} failed", t)
            } finally {
                if (mode == phase.mode) mode = "auto"
                switchInProgress = false
            }
        }
        pendingSwitches.add(job)
        job.invokeOnCompletion { pendingSwitches.remove(job) }
        job.start()
    }

    /** The running speed check (MEASURE), cancelled by MEASURE_CANCEL. */
    private var measureJob: Job? = null

    /**
     * The speed check: the speed-test URL through the tunnel and directly, at once; runMeasure
     * stores the result as "path.quickCheck" and clears "path.measuringSince" when it ends.
     */
    private fun measure() {
        val url = AccountStore.loadParams(this)?.speedTestUrl
        lockedPrefs().edit().putLong("path.measuringSince", android.os.SystemClock.elapsedRealtime())
            .putInt("path.measureDone", 0).apply()
        measureJob = scope.launch { runMeasure(url, url, null, this@TunnelService, true) }
    }

    /** Republishes the state after a probe reading. */
    fun refreshStatus() {
        notifyState()
        refreshSurfaces(this)
    }

    /** Stall recovery: brings the session up again in place. */
    fun reconnect(reason: String) {
        noteSwitch(this, "$reason \u2192 reconnect")
        restartTunnel()
    }

    // ---- The guided test (GuidedTestRunner.kt, GuidedDriver) ----

    /** The active route profile's id (Params.profile) while a guided test runs. */
    @Volatile var activeProfile: String? = null

    /** The guided test's last published progress. */
    @Volatile var policyState: SetupProgress? = null

    /** Results of the guided test's running stage, and of the stage before it. */
    @Volatile var probedHosts: List<ProbeResult> = emptyList()
    @Volatile var priorProbedHosts: List<ProbeResult> = emptyList()

    /** The network kind the guided test runs on, saved with its progress ("netKind"). */
    @Volatile var warmPool: String? = null

    /** True while a guided test runs; a second start is ignored meanwhile. */
    @Volatile var testMode = false

    /**
     * Starts the guided test: stage one races the roads of the exit in use, the one in use first
     * (the baseline), over what the parameters offer now.
     */
    private fun startGuidedTest() {
        if (testMode) return
        val params = AccountStore.loadParams(this) ?: return
        val root = params.primaryEndpoint()
        val session = TunnelSession(TransportCandidate(root.host, root.transport), Budget(GUIDED_MAX_CANDIDATES, GUIDED_TOTAL_SECONDS))
        val candidates = ArrayList((listOf(session.candidate) + currentCandidates().filter { it.host == root.host }).distinct())
        val hosts = params.endpoints.map { it.host }.distinct()
        val regions = params.endpoints.associate { it.host to it.region }
        testMode = true
        activeProfile = params.profile
        policyState = null
        probedHosts = emptyList()
        priorProbedHosts = emptyList()
        warmPool = NetworkKind.current(this)
        lockedPrefs().edit().remove("guided.cancel").apply()
        scope.launch { runGuidedTest(session, params, candidates, root, { regions[it] }, { hosts.indexOf(it) + 1 }) }
    }

    /** Marks the candidate under test and holds the status through its measure and confirm windows. */
    fun candidateWarm(session: TunnelSession, candidate: TransportCandidate) {
        lockedPrefs().edit().putString("test.candidate", "${candidate.host}|${candidate.transport}")
            .putLong("test.holdUntil", System.currentTimeMillis() + 50_000L).apply()
    }

    /**
     * KB/s through [candidate], measured by ProbeService (ProbeTask: its own engine, a download and
     * the egress check); null when it gave no answer or its exit was not ours.
     */
    suspend fun measureClient(candidate: TransportCandidate): Double? {
        val params = AccountStore.loadParams(this) ?: return null
        val endpoint = params.endpoints.firstOrNull { it.host == candidate.host && it.transport == candidate.transport }
            ?: params.endpoints.firstOrNull { it.host == candidate.host } ?: return null
        val vantage = params.vantage ?: return null
        val file = File(cacheDir, "probe-result.json").apply { delete() }
        startService(
            Intent(this, ProbeService::class.java).putExtra("host", endpoint.host).putExtra("port", endpoint.port)
                .putExtra("hostKey", endpoint.hostKey).putExtra("clientVersion", params.sshClientVersion)
                .putExtra("vantageAddress", vantage.address).putExtra("vantagePort", vantage.port)
                .putExtra("resultFile", file.absolutePath).putExtra("road", candidate.transport),
        )
        while (true) {
            val result = runCatching { JSONObject(file.readText()) }.getOrNull()
            if (result != null) return if (result.optBoolean("ok")) result.getDouble("rate") else null
            delay(200)
        }
    }

    /** No bootstrap path for a probe exists in this build: nothing is measured over it. */
    suspend fun bootstrapMeasureClient(candidate: TransportCandidate): Double? = null

    /** ProbeService has no generate_204 check of its own; its download tells whether the candidate carries. */
    suspend fun measureGoogleGstatic(candidate: TransportCandidate): Boolean = true

    /** ProbeService's egress check already withholds the rate of an exit that is not ours. */
    suspend fun measureConfirmMismatchDirect(candidate: TransportCandidate): Boolean = false

    /** Records a carried candidate's rate in the path memory of this network and as a "race" sample. */
    fun protectCallback(result: ProbeResult) {
        val kbps = result.measuredValue() ?: return
        val net = networkId?.takeIf { it.isNotEmpty() }
        if (net != null) {
            savePathMemory(this, RouteTable.recordMeasure(loadPathMemory(this), net, result.candidate.host, result.candidate.transport, kbps, null, currentTime()))
        }
        logSpeedSample("race", kbps, result.candidate.host, null)
    }

    /** The candidates the parameters offer now. */
    fun currentCandidates(): List<TransportCandidate> {
        val params = AccountStore.loadParams(this) ?: return emptyList()
        return candidatePaths(params, NetworkKind.current(this)).map { TransportCandidate(it.host, it.road) }
    }

    /** Keeps [progress] on the service and saves it under "guided.progress" for the race dialog. */
    fun storeOutcome(progress: SetupProgress, regionOf: RouteReporter, numberOf: RouteStore) {
        policyState = progress
        probedHosts = progress.results
        saveGuidedProgress(this, progress, priorProbedHosts, regionOf, numberOf, warmPool)
    }

    fun tunnelCallbacks(candidate: TransportCandidate, verdict: String) {
        TunnelCallbacks(2, this).invoke(candidate, verdict)
    }

    /** The cancel the race dialog records. */
    fun protectFailureGuard(): Boolean = lockedPrefs().getBoolean("guided.cancel", false)

    /**
     * Nothing in this build reads a persisted list of probed candidates: each rate is already in
     * the path memory (protectCallback) and the results in "guided.progress".
     */
    fun persistProbedHosts(results: List<ProbeResult>) {}

    /**
     * After a failed test, asks for the road the test started on again when the stored one
     * differs. What the first argument carries is not known from its one caller, which passes null.
     */
    fun restore(unknown: Any?, session: TunnelSession) {
        if (AccountStore.loadParams(this)?.primaryEndpoint()?.transport != session.candidate.transport) {
            AccountStore.applyRoadChoice(this, session.candidate.transport, activeProfile)
        }
    }

    fun recordEvent(action: String, detail: String?, kbps: Double?, after: Double?) = logEvent(action, detail ?: "", kbps, after)

    companion object {
        /** Starts the guided test (MainActivity.startGuidedTest). */
        const val ACTION_GUIDED = "ai.zalvara.tunnel.GUIDED"

        /** The guided test's budget. Not known from the code: chosen within the race dialog's six-minute expiry. */
        private const val GUIDED_MAX_CANDIDATES = 8
        private const val GUIDED_TOTAL_SECONDS = 300L

        /** Set to keep the TV from fetching the operator page (the check then records nothing). */
        @JvmField @Volatile var operatorCheckDisabled = false

        /**
         * Fetches the operator page [url] within [timeoutMs] and records when and with what status,
         * under "operator.snapshot" in the status prefs; no url records nothing.
         */
        @JvmStatic
        fun refreshOperatorSnapshot(context: android.content.Context, url: String?, timeoutMs: Long) {
            if (url == null) return
            val outcome = runCatching {
                val connection = java.net.URL(url).openConnection() as java.net.HttpURLConnection
                connection.connectTimeout = timeoutMs.toInt()
                connection.readTimeout = timeoutMs.toInt()
                try { connection.responseCode.toString() } finally { connection.disconnect() }
            }.getOrElse { it.javaClass.simpleName }
            Status.prefs(context).edit()
                .putString("operator.snapshot", "${System.currentTimeMillis() / 1000}|$outcome").apply()
        }

        const val ACTION_START = "ai.zalvara.tunnel.START"
        const val ACTION_STOP = "ai.zalvara.tunnel.STOP"

        /** Tear down and bring up again in place. */
        const val ACTION_RESTART = "ai.zalvara.tunnel.RESTART"

        /** The speed check, and its cancel (MainActivityAction 9, TvClickListener 2). */
        const val ACTION_MEASURE = "ai.zalvara.tunnel.MEASURE"
        const val ACTION_MEASURE_CANCEL = "ai.zalvara.tunnel.MEASURE_CANCEL"
        private const val CHANNEL = "tunnel"
        private const val NOTIFICATION_ID = 1

        /** Live change poll cadence while running. */
        private const val CONFIG_POLL_MS = 5L * 60 * 1000

        /**
         * The awg handshake age, in seconds, up to which the peer counts as
         * having answered.
         */
        private const val AWG_HANDSHAKE_STALE_SECONDS = 180L

        /** The obfuscation parameters the sidecar is brought up with. */
        private const val AWG_JUNK_PARAMS =
            "jc=4\njmin=40\njmax=70\ns1=50\ns2=100\n" +
                "h1=1735838292\nh2=1439455972\nh3=1663629447\nh4=1425634360\n"

        /**
         * Volatile because it is written on IO coroutines and read from other threads.
         */
        @JvmStatic @Volatile var isRunning = false
            private set

        // ---- The speed watch's and switch records' helpers ----

        /** Wall-clock seconds, the clock of the rate history and the switch records. */
        @JvmStatic fun currentTime(): Long = System.currentTimeMillis() / 1000

        /** Queues a probe event for the rates endpoint. */
        @JvmStatic fun reportEvent(service: TunnelService, action: String, kbps: Double?, account: String?, bytes: Int?, detail: String?) {
            val event = JSONObject().put("action", action).put("at", currentTime())
                .put("netType", service.transport ?: "unknown").put("networkKey", service.networkId)
            if (kbps != null) event.put("kbps", kbps)
            if (account != null) event.put("account", account)
            if (bytes != null) event.put("bytes", bytes)
            if (detail != null) event.put("detail", detail)
            RatesQueue.addEvent(service, event)
        }
    }
}

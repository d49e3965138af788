package ai.zalvara.tunnel

/** Speed-watch and switch helpers of [TunnelService] (Java callers see them on TunnelUtilsKt). */

/** True when the stored parameters carry a speed policy; null (off) without parameters. */
fun speedWatchEnabled(svc: TunnelService): Boolean? {
    val params = AccountStore.storedParams(svc) ?: return null
    return params.speedPolicy != null
}

/**
 * Whether the first hop (the router or cell in front of the device) is clean enough to blame the
 * path for slowness: with [check] off, or without readings within [window] ms, it counts as
 * healthy; otherwise the mean loss of those readings must not exceed [maxLossPct].
 */
fun firstHopHealthy(monitor: ArrayDeque<Pair<Long, Hop>>, now: Long, window: Long, check: Boolean, maxLossPct: Int): Boolean {
    if (!check) return true
    val losses = synchronized(monitor) { monitor.toList() }
        .filter { (at, _) -> now - at in 0..window }
        .mapNotNull { (_, hop) -> hop.lossPct }
    if (losses.isEmpty()) return true
    return losses.average() <= maxLossPct
}

/** First-hop readings within one speed window (default 60 s) count, in ms. */
fun hopLossWindow(svc: TunnelService): Long = ((SpeedWatch.policy(svc)?.windowSeconds ?: 60.0) * 1000).toLong()

/** The road and exit the session rides: the stored path, else the parameters' endpoint. */
fun currentRoadExit(svc: TunnelService): HostRoadPair? {
    val endpoint = AccountStore.loadParams(svc)?.endpoint()
    val host = pathHost(svc) ?: endpoint?.host ?: return null
    val road = pathTransport(svc) ?: endpoint?.transport ?: return null
    return HostRoadPair(host, road)
}

/** Records a move off the present path at [at] (seconds), which starts the slow cooldown. */
fun markJump(svc: TunnelService, at: Long, reason: String?) {
    val editor = svc.lockedPrefs().edit().putLong("slow.movedAt", at)
    if (reason != null) editor.putString("slow.movedWhy", reason) else editor.remove("slow.movedWhy")
    editor.apply()
}

/** A move or reconnect of this service still running, or null. */
fun pendingReconnect(svc: TunnelService): kotlinx.coroutines.Job? =
    synchronized(svc.pendingSwitches) { svc.pendingSwitches.firstOrNull { it.isActive } }

/** Stall recovery runs where the line's settings give stalls a time limit; null without parameters. */
fun isStallRecoveryEnabled(svc: TunnelService): Boolean? {
    val params = AccountStore.loadParams(svc) ?: return null
    return LineConfig.getStallSeconds(params, LineConfig.networkTypeOf(svc.networkId)) > 0
}

/** Whether the session moved off a path on network [net], its present one, within the last ten minutes. */
fun hasRecentSwitch(svc: TunnelService, net: String): Boolean {
    val movedAt = svc.lockedPrefs().getLong("slow.movedAt", 0L)
    return svc.networkId == net && movedAt > 0L && TunnelService.currentTime() - movedAt in 0L..600L
}

/** A fresh direct reading (path.directKbps) from the speed-test URL, to compare the tunnel with. */
fun probeCandidates(svc: TunnelService) {
    val url = AccountStore.loadParams(svc)?.speedTestUrl ?: return
    DirectSpeedProbe.measureUrl(url)?.let { svc.lockedPrefs().edit().putFloat("path.directKbps", it.toFloat()).apply() }
}

/**
 * The one speed-based switch of a session: a tunnel slower than the slow threshold while the direct
 * path is not slow is the exit's fault, so another exit is asked for (the switch restarts the tunnel
 * when the profile changes). Ends the switch in progress either way.
 */
fun maybeSwitchOnSpeed(svc: TunnelService, kbps: Double?) {
    try {
        val threshold = SpeedWatch.slowThreshold(svc)
        val direct = svc.lockedPrefs().getFloat("path.directKbps", 0f).toDouble()
        if (kbps != null && kbps < threshold && direct >= threshold) {
            markJump(svc, TunnelService.currentTime(), "slow exit")
            Provisioning.switchExit(svc)
        }
    } finally {
        svc.switchInProgress = false
    }
}

/** The vantage readings of the session, to the log. */
fun logVantages(svc: TunnelService) {
    android.util.Log.d("TunnelService", "vantage: ${VantageSignal.current(svc)} probes ${synchronized(svc.probeHistory) { svc.probeHistory.toList() }}")
}

/** The direct (outside the tunnel) readings, to the log. */
fun logOutsideProbe(svc: TunnelService) {
    val prefs = svc.lockedPrefs()
    android.util.Log.d("TunnelService", "outside: direct ${prefs.getFloat("path.directKbps", -1f)} ru ${prefs.getFloat("path.directRuKbps", -1f)}")
}

/** The first answered probe of the session, to the log. */
fun recordFirstProbe(svc: TunnelService, kbps: Double) {
    android.util.Log.i("TunnelService", "first probe on ${svc.networkId}: $kbps KB/s")
}

/** The speed watch's state, to the log. */
fun logSpeedDebug(svc: TunnelService) {
    android.util.Log.d("TunnelService", "speed watch: windows ${synchronized(svc.windowSamples) { svc.windowSamples.toList() }} threshold ${SpeedWatch.slowThreshold(svc)}")
}

/** The last status line a screen showed, sent with control-plane requests when known. */
@JvmField @Volatile var lastStatusText: String? = null

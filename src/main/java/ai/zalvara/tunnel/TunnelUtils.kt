package ai.zalvara.tunnel

/** Speed-watch and switch helpers of [TunnelService] (Java callers see them on TunnelUtilsKt). */

/** True when the stored parameters carry a speed policy; null (off) without parameters. */
fun speedWatchEnabled(svc: TunnelService): Boolean? {
    val params = AccountStore.loadParams(svc) ?: return null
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

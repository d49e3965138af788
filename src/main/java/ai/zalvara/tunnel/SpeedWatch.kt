package ai.zalvara.tunnel

import org.json.JSONArray
import org.json.JSONObject

/** Whether the speed watch may move the session: off, or on its own ("auto"). */
sealed class SwitchMode

/** The speed watch only measures: a phase runs, or the mode is not "auto". */
object SwitchModeOff : SwitchMode()

/** The speed watch may probe and move on its own. */
object SwitchModeAuto : SwitchMode()

/**
 * Where a slow move would go. [target] is the road and exit to move to; [block], when set, says
 * why the move is held instead.
 */
class MovePlan(val target: HostRoadPair?, val block: Block?) {
    class Block(val reason: String)
}

/** Helpers of the one-second speed watch loop of [TunnelService] (TunnelCoroutine variant 2). */
object SpeedWatch {

    /** The speed policy of the stored parameter set, null when there is none. */
    fun policy(svc: TunnelService): SpeedPolicy? = AccountStore.storedParams(svc)?.speedPolicy

    /**
     * KB/s under which a reading counts as slow: the policy floor (64), raised to the policy
     * fraction (0.4) of this network's median rate once there is one.
     */
    fun slowThreshold(svc: TunnelService): Double {
        val floor = policy(svc)?.floorKbps ?: 64.0
        val fraction = policy(svc)?.relativeFraction ?: 0.4
        val network = svc.networkId ?: return floor
        val median = RateHistory.medianRate(svc.networkScore, network, TunnelService.currentTime()) ?: return floor
        return maxOf(floor, median * fraction)
    }

    /** Rated windows below [threshold]; windows too small to rate are not counted. */
    fun countSlowWindows(samples: List<Double?>, threshold: Double): Int = samples.count { it != null && it < threshold }

    /** Answered probes below [threshold]. */
    fun countSlowProbes(samples: List<Double?>, threshold: Double): Int = samples.count { it != null && it < threshold }

    /** Saves the rate history so the next session on the same network starts from it. */
    fun saveScore(svc: TunnelService, score: Store) {
        val nets = JSONObject()
        for ((key, value) in score.nets) {
            val snapshot = value as NetSnapshot
            val samples = JSONArray()
            for (sample in snapshot.samples) {
                sample as Sample
                samples.put(JSONObject().put("rate", sample.rate).put("at", sample.at))
            }
            nets.put(key as String, JSONObject().put("at", snapshot.at).put("seen", snapshot.seen).put("samples", samples))
        }
        svc.lockedPrefs().edit().putString("speed.scores", nets.toString()).apply()
    }

    /** The saved rate history; empty when none was saved or it cannot be read. */
    fun storedScores(svc: TunnelService): Store = runCatching {
        val nets = JSONObject(svc.lockedPrefs().getString("speed.scores", null) ?: return RateHistory.EMPTY)
        val map = LinkedHashMap<String, NetSnapshot>()
        for (key in nets.keys()) {
            val node = nets.getJSONObject(key)
            val array = node.getJSONArray("samples")
            val samples = (0 until array.length()).map {
                val sample = array.getJSONObject(it)
                Sample(sample.getDouble("rate"), sample.getLong("at"))
            }
            map[key] = NetSnapshot(node.getLong("at"), node.getInt("seen"), samples)
        }
        Store(map)
    }.getOrDefault(RateHistory.EMPTY)

    /** Publishes the last rated window and this network's median for the speed rows. */
    fun publishStats(svc: TunnelService) {
        val last = synchronized(svc.windowSamples) { svc.windowSamples.toList() }.filterNotNull().lastOrNull()
        val median = svc.networkId?.let { RateHistory.medianRate(svc.networkScore, it, TunnelService.currentTime()) }
        val editor = svc.lockedPrefs().edit()
        if (last != null) editor.putFloat("speed.windowKbps", last.toFloat()) else editor.remove("speed.windowKbps")
        if (median != null) editor.putFloat("speed.medianKbps", median.toFloat()) else editor.remove("speed.medianKbps")
        editor.apply()
    }

    /** Transport of the network underneath the tunnel: "wifi", "cellular" or "unknown". */
    fun transportName(svc: TunnelService): String? =
        runCatching { fallbackNetType(svc.getSystemService(android.net.ConnectivityManager::class.java)) }.getOrNull()

    /** Drops the window and probe samples of the old network. */
    fun clearSamples(svc: TunnelService) {
        synchronized(svc.windowSamples) { svc.windowSamples.clear() }
        synchronized(svc.probeHistory) { svc.probeHistory.clear() }
        svc.lastWindowIdle = false
    }

    /** The network underneath changed: the awg sidecar rebinds and the surfaces are redrawn. */
    fun notifyNetworkChanged(svc: TunnelService) {
        svc.rebindAwg()
        refreshSurfaces(svc)
    }

    fun updateNotification(svc: TunnelService) {
        svc.notifyState()
    }

    fun switchMode(svc: TunnelService): SwitchMode = if (svc.mode == "auto") SwitchModeAuto else SwitchModeOff

    /**
     * Plans the slow [action] ("same-pair", "next-road-same-exit" or "next-exit") from the
     * present road and exit. It is held while fewer than the policy's readings were slow, within
     * the cooldown after the last move, or when no road or exit is left to go to.
     */
    fun planMove(svc: TunnelService, route: Params, key: String, action: String, worst: Int): MovePlan {
        val policy = LineConfig.getRetryPolicy(route, key)
        if (worst < policy.readings) return MovePlan(null, MovePlan.Block("readings $worst/${policy.readings}"))
        val now = TunnelService.currentTime()
        val movedAt = svc.lockedPrefs().getLong("slow.movedAt", 0L)
        if (movedAt > 0L && now - movedAt in 0 until policy.cooldownSeconds) {
            return MovePlan(null, MovePlan.Block("cooldown"))
        }
        val current = currentRoadExit(svc) ?: return MovePlan(null, MovePlan.Block("no current path"))
        if (action == "same-pair") return MovePlan(current, null)
        val candidates = candidatePaths(route, key).filter { it == current || !isBenched(svc, route, it, now) }
        val target = when (action) {
            "next-road-same-exit" -> {
                val roads = candidates.filter { it.host == current.host }
                // The road after the present one, wrapping round to the first.
                val at = roads.indexOf(current)
                (roads.drop(at + 1) + roads.take(at.coerceAtLeast(0))).firstOrNull { it != current }
            }
            else -> {
                val hosts = candidates.map { it.host }.distinct()
                val at = hosts.indexOf(current.host)
                val next = (hosts.drop(at + 1) + hosts.take(at.coerceAtLeast(0))).firstOrNull { it != current.host }
                // The chosen exit is taken on its preferred road.
                next?.let { host -> candidates.first { it.host == host } }
            }
        }
        return if (target == null) {
            MovePlan(null, MovePlan.Block(if (action == "next-road-same-exit") "no other road" else "no other exit"))
        } else {
            MovePlan(target, null)
        }
    }
}

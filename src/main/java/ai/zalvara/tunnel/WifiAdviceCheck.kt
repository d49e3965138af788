package ai.zalvara.tunnel

import android.content.Context
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

/**
 * Background work of the main screen, chosen by [mode]:
 * 0 decides whether to show the Wi-Fi advice card ([checkWifiAdvice]),
 * 1 starts the tunnel again if it did not come up ([retryStart]),
 * 2 refreshes the screen every second,
 * 3 updates the button state every 300 ms,
 * any other mode refreshes the support notice every 30 seconds.
 */
internal class WifiAdviceCheck(private val mode: Int, private val activity: MainActivity) {
    suspend fun run(scope: CoroutineScope) {
        when (mode) {
            0 -> checkWifiAdvice(scope)

            1 -> retryStart()

            2 -> {
                // Waits before the first refresh, so the first update comes after one second.
                while (scope.isActive) { delay(1_000); activity.refreshUi() }
            }

            3 -> {
                while (scope.isActive) { delay(300); activity.updateButtonState() }
            }

            else -> {
                // Refreshes at once, then every 30 seconds.
                while (scope.isActive) { activity.refreshSupportNotice(); delay(30_000) }
            }
        }
    }

    private suspend fun checkWifiAdvice(scope: CoroutineScope) {
        val network = withContext(Dispatchers.IO) {
            FetchAccountId(activity, null, 4).run()
        }
        // One instant serves both the 24-hour and the ten-minute windows.
        val now = System.currentTimeMillis()

        val p = activity.getSharedPreferences("tunnel", Context.MODE_PRIVATE)
        // Stops unless the current network equals the stored one; a missing stored value also
        // stops.
        if (p.getString("wifi.adviceNetwork", null) != network) return

        val readings = parseBandwidthBuckets(p.getString("wifi.adviceReadings", null))
        val shownNetwork = p.getString("wifi.adviceShownNetwork", null)
        val shownAt = p.getLong("wifi.adviceShownAt", 0L)
        // Networks the user asked not to be advised about.
        val muted = p.getString("wifi.adviceMuted", null)
            ?.takeIf { it.isNotEmpty() }?.split(",")?.filter { it.isNotEmpty() }?.toSet() ?: emptySet()
        // Only Wi-Fi networks ("w:" keys) that are known and not muted.
        if (network.isEmpty() || network.endsWith(":none") || !network.startsWith("w:") || network in muted) return
        // Not again for the same network within 24 hours.
        if (shownNetwork == network && (now - shownAt) in 0L until 86_400_000L) return

        // Advise only when at least two readings from the last ten minutes exist
        // and the last two both reached 20.
        val recent = readings.filter { (now - it.atMs) in 0L until 600_000L }
        // Readings with a future time fall outside the window and are not counted.
        if (recent.size < 2) return
        val lastCookies = recent.takeLast(2)
        // A reading without a loss value counts as below 20.
        if (lastCookies.any { it.lossPct == null || it.lossPct < 20 }) return

        val info = TunnelHelpers.parseFacts(
            activity.getSharedPreferences("tunnel", Context.MODE_PRIVATE).getString("wifi.facts", null)
        ) ?: NetworkFacts(null, null, null, null, null, null, 0L)
        // Band "5" or "6" gives OTHER_BAND; any other band, or none, gives GENERIC.
        val kind = when (info.band) {
            "5", "6" -> BandKind.OTHER_BAND
            else -> BandKind.GENERIC
        }
        // The band clue names the other band: 2.4 GHz for a 5 or 6 GHz network.
        val advice = Advice(kind, if (kind == BandKind.OTHER_BAND) "2.4" else info.band,
            info.rssi != null && info.rssi < -70)
        activity.window.decorView.post(WifiAdviceRunnable(activity, network, now, advice, scope))
    }

    private suspend fun retryStart() {
        // Six seconds later: start again unless the tunnel is running or still starting.
        delay(6_000L)
        val st = isTunnelRunning(activity)
        // A tunnel still starting is left alone, so a second start is not issued.
        if (st || activity.tunnelState == Session.STARTING) return
        Log.w("vseti", "try another: the tunnel did not come up; starting again")
        try {
            activity.startTunnel()
        } catch (e: Throwable) {
            // A failed start is recorded, not rethrown, so the screen is still refreshed.
            activity.fail("start (retry): $e")
        }
        activity.refreshUi()
    }
}

/** The readings kept under "wifi.adviceReadings": a JSON array of {atMs, lossPct}; unreadable gives none. */
private fun parseBandwidthBuckets(json: String?): List<LossSample> = runCatching {
    val array = org.json.JSONArray(json ?: return emptyList())
    (0 until array.length()).map { i ->
        val o = array.getJSONObject(i)
        LossSample(if (o.has("lossPct")) o.getInt("lossPct") else null, o.getLong("atMs"))
    }
}.getOrDefault(emptyList())

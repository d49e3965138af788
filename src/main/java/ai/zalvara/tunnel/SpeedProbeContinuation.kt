package ai.zalvara.tunnel

import android.content.Context
import android.util.Log
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import java.util.Locale

/**
 * Errors in the two background downloads become a missing reading, but an exception from the
 * direct measurement leaves this function.
 */
private suspend fun TunnelService.probeSpeeds(skipCal: Boolean, iran: String?, calUrl: String) {
    try {
        coroutineScope {
            val iranJ = if (!skipCal && iran != null) {
                async {
                    runCatching {
                        val budget = DownloadBudget(50 * 1024, 8_000L)
                        downloadBps(iran, budget)
                    }.getOrNull()
                }
            } else null
            val calJ = AccountStore.loadParams(this@probeSpeeds)?.speedTestUrl?.let { url ->
                async {
                    runCatching { downloadBps(url, DownloadBudget()) }.getOrNull()
                }
            }
            // This runs on the current coroutine while both async downloads continue, so all three
            // overlap before the awaits.
            val kbps = if (skipCal) null else DirectSpeedProbe.measureUrl(calUrl)
            val iranBps = iranJ?.await()
            val proxyBps = calJ?.await()
            proxyBps?.let { getSharedPreferences("tunnel", Context.MODE_PRIVATE).edit().putFloat("path.speedKbps", it.toFloat()).apply() }
            iranBps?.let { getSharedPreferences("tunnel", Context.MODE_PRIVATE).edit().putFloat("path.directRuKbps", it.toFloat()).apply() }
            // Either direct reading resets the failure streak. A proxy reading alone does not.
            if (kbps != null || iranBps != null) {
                kbps?.let { getSharedPreferences("tunnel", Context.MODE_PRIVATE).edit().putFloat("path.directKbps", it.toFloat()).apply() }
                directFailures = 0
            }
            // Without any reading, retry soon for the first few consecutive failures.
            if (kbps == null && iranBps == null && ++directFailures < 3) lastSpeedCheckAt = 0L
            logDirectDebug(kbps, iranBps, calUrl)
            Log.d("TunnelService", "direct: ${kbps?.let { String.format(Locale.US, "%.0f KB/s", it) } ?: "no reading"} · ru ${iranBps?.let { String.format(Locale.US, "%.0f KB/s", it) } ?: "no reading"}")
        }
    } finally {
        // This is cleared even when a probe throws or the scope is cancelled.
        speedCheckRunning = false
    }
}

/** How much one speed download may read ([maxBytes]) and for how long ([timeoutMs]). */
internal class DownloadBudget(val maxBytes: Int = 2 * 1024 * 1024, val timeoutMs: Long = 45_000L)

/**
 * KB/s of a ranged download of [url] within [budget], over whichever path the routing gives it;
 * the bytes read when the time runs out still make a reading. Null when nothing came back.
 */
internal fun downloadBps(url: String, budget: DownloadBudget): Double? =
    DirectSpeedProbe.measureRange(url, budget.maxBytes, budget.timeoutMs.toInt(), requireOffTunnel = false, deadlineMs = budget.timeoutMs.toInt())

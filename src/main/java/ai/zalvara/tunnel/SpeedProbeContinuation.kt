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
                        val budget = The12Budget(50 * 1024, 8_000L)
                        downloadBps(iran, budget)
                    }.getOrNull()
                }
            } else null
            val calJ = AccountStore.loadParams(this@probeSpeeds)?.speedTestUrl?.let { url ->
                async {
                    runCatching { downloadBps(url, Path1Budget()) }.getOrNull()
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
            if (kbps == null && iranBps == null && ++directFailures < 3) lastSpeedCheckMs = 0L
            logDirectDebug(kbps, iranBps, calUrl)
            Log.d("TunnelService", "direct: ${kbps?.let { String.format(Locale.US, "%.0f KB/s", it) } ?: "no reading"} · ru ${iranBps?.let { String.format(Locale.US, "%.0f KB/s", it) } ?: "no reading"}")
        }
    } finally {
        // This is cleared even when a probe throws or the scope is cancelled.
        speedProbeRunning = false
    }
}

/*
 * Measures transfer speed through the tunnel and directly, then records the comparison in
 * preferences. measureAsync starts one probe per non-null URL in the given scope on
 * Dispatchers.IO. runMeasure starts the tunnel, direct and fallback probes before awaiting any of
 * them, so all three run at the same time. Whether it finishes or throws, runMeasure resets
 * path.measuringSince and path.measureDone.
 */
package ai.zalvara.tunnel

import android.content.Context
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import java.util.Locale

/** Starts a speed probe of [url] on the IO dispatcher, or returns null when there is no URL. */
fun measureAsync(
    scope: CoroutineScope,
    service: TunnelService,
    url: String?,
    direct: Boolean,
): Deferred<Double?>? {
    // A null URL yields no Deferred, and runMeasure's safe await then turns it into a null speed.
    val target = url ?: return null
    return scope.async(Dispatchers.IO, block = PathProbe(target, direct, service, null) as suspend CoroutineScope.() -> Double?)
}

/** Measures the tunnel route against the direct and fallback routes and stores the result under "path.quickCheck". */
suspend fun CoroutineScope.runMeasure(
    tunnelUrl: String?,
    directUrl: String?,
    fallbackUrl: String?,
    service: TunnelService,
    manual: Boolean,
) {
    try {
        val tunnel = measureAsync(this, service, tunnelUrl, false)
        val direct = measureAsync(this, service, directUrl, true)
        val fallback = measureAsync(this, service, fallbackUrl, true)
        val tunnelSpeed = tunnel?.await()
        val directSpeeds = arrayOf(direct?.await(), fallback?.await())
        // The direct figure is the faster of the direct and fallback probes, ignoring nulls; if
        // both are null, it stays null.
        val bestDirect = directSpeeds.filterNotNull().maxOrNull()
        val now = System.currentTimeMillis()
        // Stored as tunnel|direct|manual|millis, with empty fields for missing speeds. Example:
        // tunnel 120.5, direct null, fallback 300.0 on a manual run gives "120.5|300.0|1|"
        // followed by the current millis.
        service.lockedPrefs().edit().putString(
            "path.quickCheck",
            listOf(
                tunnelSpeed?.toString() ?: "",
                bestDirect?.toString() ?: "",
                if (manual) "1" else "0",
                now.toString(),
            ).joinToString("|")
        ).apply()
        val tunnelText = if (tunnelSpeed != null) String.format(Locale.US, "%.0f KB/s", tunnelSpeed) else "nothing"
        val directText = if (bestDirect != null) String.format(Locale.US, "%.0f KB/s", bestDirect) else "nothing"
        Log.d("TunnelService", "quick: tunnel $tunnelText \u00b7 direct $directText")
    } catch (e: Throwable) {
        // On failure the flags are reset through the plain "tunnel" preferences, and the
        // exception, including cancellation, is rethrown to the caller.
        service.getSharedPreferences("tunnel", Context.MODE_PRIVATE).edit()
            .putLong("path.measuringSince", 0L).putInt("path.measureDone", 0).apply()
        throw e
    }
    // On success the same flags are reset after the result is saved.
    service.lockedPrefs().edit().putLong("path.measuringSince", 0L).putInt("path.measureDone", 0).apply()
}

package ai.zalvara.tunnel

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

/** The kind of the active network. */
object NetworkKind {
    /** "wifi", "cellular" or "unknown", from one live read. */
    fun current(context: Context): String {
        val cm = context.getSystemService(ConnectivityManager::class.java)
        // No active network, or no capabilities for it, reads as "unknown".
        val capabilities = cm.activeNetwork?.let(cm::getNetworkCapabilities) ?: return "unknown"

        // Wifi is checked first, so a network with both transports reads as "wifi".
        return when {
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
            else -> "unknown"
        }
    }
}

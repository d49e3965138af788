package ai.zalvara.tunnel

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import io.nekohasekai.libbox.InterfaceUpdateListener

/**
 * The default-interface monitor's network callback: every change of the non-VPN networks makes
 * the bridge choose and report the best one again.
 */
class InterfaceUpdateCallback(
    private val bridge: PlatformBridge,
    private val manager: ConnectivityManager,
    private val listener: InterfaceUpdateListener,
) : ConnectivityManager.NetworkCallback() {

    override fun onAvailable(network: Network) {
        bridge.choose(manager, listener)
    }

    override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
        bridge.choose(manager, listener)
    }

    override fun onLost(network: Network) {
        bridge.choose(manager, listener)
    }
}

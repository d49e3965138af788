package ai.zalvara.tunnel

import io.nekohasekai.libbox.ConnectionOwner
import io.nekohasekai.libbox.InterfaceUpdateListener
import io.nekohasekai.libbox.LocalDNSTransport
import io.nekohasekai.libbox.NetworkInterfaceIterator
import io.nekohasekai.libbox.Notification
import io.nekohasekai.libbox.PlatformInterface
import io.nekohasekai.libbox.StringIterator
import io.nekohasekai.libbox.TunOptions
import io.nekohasekai.libbox.WIFIState

/**
 * libbox's platform interface for the probe process. The probe profile has no tun: it only
 * listens on a local port, so the one thing this does is shield the engine's sockets from the
 * VPN, through the tunnel service's [binder] when one was bound.
 */
class ProbePlatform(private val binder: CallbackBinder?) : PlatformInterface {

    override fun autoDetectInterfaceControl(fd: Int) {
        // No bound tunnel service: nothing to protect the socket from.
        val protect = binder?.callback ?: return
        // A refused protect throws instead of letting that socket's traffic enter the tun.
        check(protect.invoke(fd) == true) { "VpnService.protect() refused fd $fd" }
    }

    override fun findConnectionOwner(
        ipProtocol: Int,
        sourceAddress: String,
        sourcePort: Int,
        destinationAddress: String,
        destinationPort: Int,
    ): ConnectionOwner = throw UnsupportedOperationException("process lookup is disabled")

    override fun openTun(options: TunOptions): Int =
        throw UnsupportedOperationException("the probe profile has no tun")

    override fun startDefaultInterfaceMonitor(listener: InterfaceUpdateListener) {}

    override fun closeDefaultInterfaceMonitor(listener: InterfaceUpdateListener) {}

    override fun usePlatformAutoDetectInterfaceControl(): Boolean = true

    override fun getInterfaces(): NetworkInterfaceIterator = PlatformBridge.Interfaces(emptyList())

    override fun localDNSTransport(): LocalDNSTransport? = null

    override fun clearDNSCache() {}

    override fun includeAllNetworks(): Boolean = false

    override fun readWIFIState(): WIFIState? = null

    override fun sendNotification(notification: Notification) {}

    override fun systemCertificates(): StringIterator? = null

    override fun underNetworkExtension(): Boolean = false

    override fun useProcFS(): Boolean = false
}

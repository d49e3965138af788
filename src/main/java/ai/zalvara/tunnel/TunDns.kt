package ai.zalvara.tunnel

import java.net.Inet6Address
import java.net.InetAddress

/** Places the engine's DNS server on the tun. */
object TunDns {

    /**
     * A [resolver] the engine gave is planted as the tun's DNS server and its single address is
     * routed into the tun, so lookups reach the engine even though the tun routes only the listed
     * prefixes. No resolver, or one that is not an address, leaves the system's DNS alone.
     */
    fun apply(resolver: String?, plantDns: (String) -> Unit, excludeRoute: (String, Int) -> Unit) {
        if (resolver.isNullOrBlank()) return
        val address = runCatching { InetAddress.getByName(resolver.trim()) }.getOrNull() ?: return
        val host = address.hostAddress ?: return
        plantDns(host)
        excludeRoute(host, if (address is Inet6Address) 128 else 32)
    }
}

/*
 * Implements libbox's platform callbacks on Android. It opens the tun through the VpnService
 * builder, tracks the default non-VPN network and reports it to libbox, lists the device's
 * interfaces, and answers DNS through the system resolver on that network.
 * startDefaultInterfaceMonitor registers a network callback and makes an initial report through
 * choose and update, which set `underlying`. SystemDns reads that network, or falls back to
 * bestOtherNetwork when none is set yet. openTun stores each new tun descriptor on the service and
 * closes the one it replaces.
 */
package ai.zalvara.tunnel

import ai.zalvara.vseti.R

import android.content.ComponentName
import android.content.Context
import android.net.ConnectivityManager
import android.net.DnsResolver
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import android.service.quicksettings.TileService
import android.system.Os
import android.util.Log

import io.nekohasekai.libbox.ConnectionOwner
import io.nekohasekai.libbox.ExchangeContext
import io.nekohasekai.libbox.InterfaceUpdateListener
import io.nekohasekai.libbox.LocalDNSTransport
import io.nekohasekai.libbox.NetworkInterfaceIterator
import io.nekohasekai.libbox.Notification
import io.nekohasekai.libbox.PlatformInterface
import io.nekohasekai.libbox.StringIterator
import io.nekohasekai.libbox.TunOptions
import io.nekohasekai.libbox.WIFIState

import java.net.Inet6Address
import java.net.NetworkInterface
import java.net.UnknownHostException
import java.util.ArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

/**
 * libbox's platform interface for the Android host.
 */
class PlatformBridge(private val service: TunnelService) : PlatformInterface {

    /**
     * The IFF_ values are the standard Linux interface flag bits that libbox expects, and the
     * RCODE values are the DNS response codes SERVFAIL (2) and NXDOMAIN (3) that are handed back
     * to libbox.
     */
    companion object Flags {
        const val IFF_UP = 1
        const val IFF_LOOPBACK = 8
        const val IFF_POINTOPOINT = 16
        const val IFF_RUNNING = 64
        const val IFF_MULTICAST = 4096
        const val QUERY_TIMEOUT_SECONDS = 5L
        const val RCODE_SERVFAIL = 2
        const val RCODE_NXDOMAIN = 3
        const val TAG = "PlatformBridge"
    }

    /**
     * The network last reported as the default interface.
     */
    @Volatile
    internal var underlying: Network? = null

    /**
     * Holds the registered callback so closeDefaultInterfaceMonitor can unregister it. It is null
     * while no monitor runs.
     */
    private var monitorCallback: ConnectivityManager.NetworkCallback? = null
    private val systemDns = SystemDns()
    /**
     * Name and index of the interface last seen by update, used only to detect a move.
     * closeDefaultInterfaceMonitor does not clear it, so a move across a monitor restart is still
     * detected.
     */
    private var lastInterface: Pair<String, Int>? = null
    /**
     * Last (name, index, metered) triple sent to libbox. Repeats are suppressed, and the value is
     * reset on close so a restarted monitor reports again.
     */
    private var lastReported: Triple<String, Int, Boolean>? = null

    /**
     * Pick a network and report it. `false` if there is none.
     */
    internal fun choose(manager: ConnectivityManager, listener: InterfaceUpdateListener): Boolean {
        // When no network is found, nothing is reported and `underlying` keeps its old value.
        val network = bestOtherNetwork(manager, null) ?: return false
        update(manager, network, listener)
        return true
    }

    /**
     * Asks the kernel first on API 26+, treating 0 or a thrown error as a miss, then falls back to
     * java.net's index. It returns 0 when neither source knows the name, and callers treat 0 as
     * unknown.
     */
    private fun interfaceIndex(name: String): Int {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val fromOs = runCatching { Os.if_nametoindex(name) }.getOrDefault(0)
            if (fromOs > 0) return fromOs
        }
        return runCatching { NetworkInterface.getByName(name)?.index ?: 0 }.getOrDefault(0)
    }

    /**
     * The fallback network is looked up on every call and is not cached into `underlying`.
     */
    private fun underlyingNetwork(): Network? = underlying
        ?: service.getSystemService(ConnectivityManager::class.java)
            ?.let { bestOtherNetwork(it, null) }

    /**
     * A false return from protect throws IllegalStateException, so libbox gets an error instead of
     * a socket whose traffic would be routed back into the tun.
     */
    override fun autoDetectInterfaceControl(fd: Int) {
        check(service.protect(fd)) { "VpnService.protect() refused fd $fd" }
    }

    /**
     * Always throws, so libbox cannot attribute connections to apps.
     */
    override fun findConnectionOwner(
        ipProtocol: Int,
        sourceAddress: String,
        sourcePort: Int,
        destinationAddress: String,
        destinationPort: Int,
    ): ConnectionOwner = throw UnsupportedOperationException("process lookup is disabled")

    /**
     * Steps run in order: session and MTU, addresses, routes and DNS (only when auto-route is on),
     * app exclusions, then establish. Any error() before establish leaves the current tun
     * untouched.
     */
    override fun openTun(options: TunOptions): Int {
        val builder = service.Builder()
            .setSession(service.getString(R.string.session_name))
            .setMtu(options.mtu)

        // Counts each IPv4 route attempted, including ones the builder rejected. For example,
        // three prefixes with one rejected still give v4 = 3.
        var v4 = 0
        val inet4Addresses = options.getInet4Address()
        while (inet4Addresses.hasNext()) {
            val a = inet4Addresses.next()
            builder.addAddress(a.address(), a.prefix())
        }
        val inet6Addresses = options.getInet6Address()
        while (inet6Addresses.hasNext()) {
            val a = inet6Addresses.next()
            builder.addAddress(a.address(), a.prefix())
        }
        if (options.getAutoRoute()) {
            val inet4Routes = options.getInet4RouteAddress()
            while (inet4Routes.hasNext()) {
                val r = inet4Routes.next()
                // Checked outside runCatching so the refusal propagates.
                if (r.prefix() == 0) {
                    // error() throws IllegalStateException out of openTun, so no tun is
                    // established for this profile.
                    error(
                        "the profile asked for a default route (${r.address()}/0) — " +
                            "that is a full tunnel, which breaks the apps this product " +
                            "exists to keep working",
                    )
                }
                runCatching { builder.addRoute(r.address(), r.prefix()) }
                    .onFailure { Log.w("TunnelService", "could not add route ${r.string()}", it) }
                v4++
            }
            // Reached when auto-route is on but the profile supplied no IPv4 routes.
            if (v4 == 0) {
                error(
                    "the profile routed no addresses — the tun would carry nothing, " +
                        "and defaulting it to a full route would carry everything",
                )
            }
            var v6 = 0
            val inet6Routes = options.getInet6RouteAddress()
            while (inet6Routes.hasNext()) {
                val r = inet6Routes.next()
                // A v6 /0 passes only when allowIpv6Default is exactly true. Null counts as not
                // allowed.
                if (r.prefix() == 0 && service.allowIpv6Default != true) {
                    error(
                        "the profile asked for a v6 default route (${r.address()}/0) — " +
                            "that would capture the whole device's IPv6 and refuse all of it",
                    )
                }
                runCatching { builder.addRoute(r.address(), r.prefix()) }
                    .onFailure { Log.w("TunnelService", "could not add v6 route ${r.string()}", it) }
                v6++
            }
            Log.i("TunnelService", "routing $v4 prefixes, $v6 v6 prefixes (refused at the tun)")
            // Record how much the tunnel routes.
            val domains = ProfileBuilder.resolveListRoutes(
                AccountStore.loadCatalogue(service),
                AccountStore.loadParams(service),
            ).domains.size
            // routedPrefixes stores the attempted IPv4 count, not the accepted count.
            // routedDomains comes from the saved catalogue and params, not from these options.
            service.getSharedPreferences("tunnel", Context.MODE_PRIVATE).edit()
                .putInt("routedDomains", domains)
                .putInt("routedPrefixes", v4)
                .apply()

            // Ask the tiles and the widget to refresh their state.
            listOf(TunnelTileService::class.java).forEach {
                // Each request is wrapped so that a failure to reach a tile cannot abort opening
                // the tun.
                runCatching {
                    TileService.requestListeningState(
                        service,
                        ComponentName(service, it),
                    )
                }
            }
            runCatching { TunnelWidgetProvider.refresh(service) }
            // Route the DNS server itself through the tunnel.
            val dnsServer = runCatching { options.getDNSServerAddress().value }.getOrNull()
            if (!dnsServer.isNullOrBlank()) {
                builder.addDnsServer(dnsServer)
                // Added as a host route after the v4 == 0 check, so it never satisfies that check.
                // Unlike the profile routes, a rejection here is not caught and propagates out of
                // openTun.
                builder.addRoute(dnsServer, 32)
            }
        }
        // Our own package is never excluded.
        val excluded = ArrayList<String>()
        val packages = options.getExcludePackage()
        while (packages.hasNext()) excluded.add(packages.next())
        val ownPackage = service.packageName
        val disallowed = ArrayList<String>()
        // Blank names and this app's own package are skipped. A package the builder rejects, such
        // as one that is not installed, is dropped from the disallowed list. Example: four entries
        // with one blank and one missing log "excluded 2 of 4".
        excluded.forEach { excludedPackage ->
            if (excludedPackage.isBlank() || excludedPackage == ownPackage) return@forEach
            val accepted = runCatching {
                builder.addDisallowedApplication(excludedPackage)
            }.isSuccess
            if (accepted) disallowed.add(excludedPackage)
        }
        if (excluded.isNotEmpty()) {
            Log.i("TunnelService", "excluded ${disallowed.size} of ${excluded.size} packages: $disallowed")
        }
        // The descriptor handed to libbox is non-blocking.
        builder.setBlocking(false)
        // establish() returns null when the VPN permission is not, or no longer, granted, and this
        // is reported as revoked.
        val tun = builder.establish() ?: error(service.getString(R.string.perm_revoked))
        // Keep the live handle on the service and close the one it replaces.
        val previous = service.tunDescriptor
        service.tunDescriptor = tun
        // The new descriptor is stored before the old one is closed. The identity check avoids
        // closing the handle just returned, and close failures are ignored.
        if (previous !== tun) runCatching { previous?.close() }
        return tun.fd
    }

    override fun startDefaultInterfaceMonitor(listener: InterfaceUpdateListener) {
        Log.i("PlatformBridge", "startDefaultInterfaceMonitor called")
        val cm = service.getSystemService(ConnectivityManager::class.java)
        // NOT_VPN keeps the tunnel's own network from being picked as the underlying network.
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            .build()
        // The callback gets this bridge and the listener, so later changes go through the same
        // reporting path as choose.
        val callback = InterfaceUpdateCallback(this, cm, listener)
        monitorCallback = callback

        cm.registerNetworkCallback(request, callback)
        // The callback is registered before the initial pick. If no network is found now, a report
        // waits for the callback.
        if (!choose(cm, listener)) {
            Log.w("PlatformBridge", "no non-VPN network found at startup")
        }
    }

    /**
     * Unregister errors are ignored, and `underlying` keeps its last value after close.
     */
    override fun closeDefaultInterfaceMonitor(listener: InterfaceUpdateListener) {
        lastReported = null
        monitorCallback?.let {
            runCatching {
                service.getSystemService(ConnectivityManager::class.java)
                    .unregisterNetworkCallback(it)
            }
        }
        monitorCallback = null
    }

    /**
     * True makes libbox pass its outbound sockets to autoDetectInterfaceControl.
     */
    override fun usePlatformAutoDetectInterfaceControl(): Boolean = true

    override fun getInterfaces(): NetworkInterfaceIterator {
        Log.i("PlatformBridge", "getInterfaces called")
        val interfaces = mutableListOf<io.nekohasekai.libbox.NetworkInterface>()

        // If enumeration itself fails partway, the interfaces collected so far are still returned.
        val result =
            runCatching {
                val allInterfaces = java.net.NetworkInterface.getNetworkInterfaces()
                while (allInterfaces.hasMoreElements()) {
                    val i = allInterfaces.nextElement()
                    val iface = io.nekohasekai.libbox.NetworkInterface()
                    iface.name = i.name
                    iface.index = i.index

                    // Each property is read under its own runCatching, so one failing interface
                    // field only falls back to a default. The MTU default is 1500.
                    iface.mtu = runCatching { i.mtu }.getOrDefault(1500)

                    var flags = 0
                    // Being up sets both UP and RUNNING. An up loopback interface gets 1 | 64 | 8
                    // = 73.
                    if (runCatching { i.isUp }.getOrDefault(false)) flags = flags or IFF_UP or IFF_RUNNING
                    if (runCatching { i.isLoopback }.getOrDefault(false)) flags = flags or IFF_LOOPBACK
                    if (runCatching { i.isPointToPoint }.getOrDefault(false)) flags = flags or IFF_POINTOPOINT
                    if (runCatching { i.supportsMulticast() }.getOrDefault(false)) flags = flags or IFF_MULTICAST
                    iface.flags = flags

                    val addrs = runCatching {
                        // The scope suffix after '%' is cut before the prefix length is appended.
                        // For example, "fe80::1%wlan0" with prefix 64 becomes "fe80::1/64".
                        i.interfaceAddresses.mapNotNull { ifAddr ->
                            ifAddr.address?.let { addr ->
                                addr.hostAddress?.substringBefore('%')?.let { "$it/${ifAddr.networkPrefixLength}" }
                            }
                        }
                    }.getOrDefault(emptyList())
                    iface.setAddresses(Strings(addrs))
                    interfaces.add(iface)
                }
            }
        result.onFailure {
            Log.w("PlatformBridge", "getInterfaces", it)
        }
        return Interfaces(interfaces)
    }

    override fun localDNSTransport(): LocalDNSTransport = systemDns

    /**
     * This and the following overrides are fixed answers: no DNS cache to clear, no Wi-Fi state,
     * no notifications, no certificates, and no process lookup via procfs.
     */
    override fun clearDNSCache() {}

    override fun includeAllNetworks(): Boolean = false

    override fun readWIFIState(): WIFIState? = null

    override fun sendNotification(notification: Notification) {}

    override fun systemCertificates(): StringIterator? = null

    override fun underNetworkExtension(): Boolean = false

    override fun useProcFS(): Boolean = false

    /**
     * The capabilities default is evaluated at call time. `underlying` is set before the interface
     * checks, so a network that cannot be reported still becomes the DNS target.
     */
    private fun update(cm: ConnectivityManager, network: Network, listener: InterfaceUpdateListener, capabilities: NetworkCapabilities? = cm.getNetworkCapabilities(network)) {
        underlying = network
        val interfaceName = cm.getLinkProperties(network)?.interfaceName ?: return
        val interfaceIndex = interfaceIndex(interfaceName)
        if (interfaceIndex <= 0) {
            Log.w("PlatformBridge", "no index for interface $interfaceName; not reporting it")
            return
        }
        // Unknown capabilities count as not metered.
        val isExpensive = capabilities?.let {
            // A network lacking NOT_METERED is reported as expensive. Example: mobile data without
            // that capability gives metered=true.
            !it.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
        } ?: false
        val reported = Triple(interfaceName, interfaceIndex, isExpensive)
        // One report per change.
        if (reported != lastReported) {
            lastReported = reported
            Log.i("PlatformBridge", "updateDefaultInterface(name=$interfaceName, index=$interfaceIndex, metered=$isExpensive)")
            listener.updateDefaultInterface(interfaceName, interfaceIndex, isExpensive, false)
        }

        val previous = lastInterface
        val current = Pair(interfaceName, interfaceIndex)
        // The first call has no previous value and is not a move. Going from ("wlan0", 30) to
        // ("rmnet0", 12) is a move, while a repeat of the same pair is not.
        val moved = previous != null && previous != current
        lastInterface = Pair(interfaceName, interfaceIndex)
        if (moved) {
            // The default interface moved: record when, and ask the awg child to rebind.
            val movedAt = System.currentTimeMillis() / 1000
            service.getSharedPreferences("tunnel", Context.MODE_PRIVATE).edit().putLong("net.movedAt", movedAt).apply()

            // Skipped when no awg process is running.
            service.awgProcess?.rebind()
        }
    }

    /**
     * A single-pass iterator with no reset. Calling next() past the end throws
     * IndexOutOfBoundsException.
     */
    class Interfaces(private val items: List<io.nekohasekai.libbox.NetworkInterface>) : NetworkInterfaceIterator {
        private var index = 0

        override fun hasNext(): Boolean = index < items.size

        override fun next(): io.nekohasekai.libbox.NetworkInterface = items[index++]
    }

    /**
     * len() always returns the full size, whatever the current position.
     */
    class Strings(private val items: List<String>) : StringIterator {
        private var index = 0

        override fun hasNext(): Boolean = index < items.size

        override fun len(): Int = items.size

        override fun next(): String = items[index++]
    }

    /**
     * An inner class, so it can reach the bridge's underlyingNetwork.
     */
    inner class SystemDns : LocalDNSTransport {

        /**
         * Blocks the calling thread for up to QUERY_TIMEOUT_SECONDS. The executor runs the
         * callback inline on the resolver's thread, and there is no cancellation signal.
         */
        private fun rawQuery(ctx: ExchangeContext, network: Network, message: ByteArray) {
            val latch = CountDownLatch(1)
            val result = AtomicReference<ByteArray?>(null)
            DnsResolver.getInstance().rawQuery(
                network,
                message,
                DnsResolver.FLAG_EMPTY,
                Executor { it.run() },
                null,
                object : DnsResolver.Callback<ByteArray> {
                    // The rcode is ignored. Any answer, including NXDOMAIN, is passed through raw,
                    // and libbox reads the rcode from the message itself.
                    override fun onAnswer(answer: ByteArray, rcode: Int) {
                        result.set(answer)
                        latch.countDown()
                    }

                    // The error is dropped, and the still-null result leads to SERVFAIL below.
                    override fun onError(error: DnsResolver.DnsException) {
                        latch.countDown()
                    }
                },
            )
            // On timeout, a later answer may still set `result`, but nothing reads it.
            if (!latch.await(QUERY_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                ctx.errorCode(RCODE_SERVFAIL)
                return
            }
            val answer = result.get()
            if (answer != null) {
                ctx.rawSuccess(answer)
                return
            }
            ctx.errorCode(RCODE_SERVFAIL)
        }

        override fun exchange(ctx: ExchangeContext, message: ByteArray) {
            val network = underlyingNetwork()
            if (network == null) {
                ctx.errorCode(RCODE_SERVFAIL)
                return
            }
            // DnsResolver.rawQuery needs API 29. raw() returns false on older versions, matching
            // this refusal.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                ctx.errorCode(RCODE_SERVFAIL)
                return
            }
            rawQuery(ctx, network, message)
        }

        /**
         * "ip6" keeps only IPv6 addresses, and any other value keeps only IPv4. The trailing dot
         * is trimmed before lookup, and results are joined by newlines. No address of the wanted
         * family gives an empty success string.
         */
        override fun lookup(ctx: ExchangeContext, network: String, domain: String) {
            val target = underlyingNetwork()
            if (target == null) {
                ctx.errorCode(RCODE_SERVFAIL)
                return
            }
            val name = domain.trimEnd('.')
            val wantV6 = network == "ip6"
            runCatching { target.getAllByName(name) }
                .onSuccess { addresses ->
                    ctx.success(
                        addresses.filter { (it is Inet6Address) == wantV6 }
                            .joinToString("\n") { it.hostAddress ?: "" },
                    )
                }
                .onFailure {
                    // UnknownHostException maps to NXDOMAIN, and every other failure maps to
                    // SERVFAIL.
                    ctx.errorCode(if (it is UnknownHostException) RCODE_NXDOMAIN else RCODE_SERVFAIL)
                }
        }

        /**
         * Raw exchange is offered only where DnsResolver exists.
         */
        override fun raw(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
    }
}

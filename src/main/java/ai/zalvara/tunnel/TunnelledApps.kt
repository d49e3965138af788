package ai.zalvara.tunnel

import java.net.URI

/**
 * Resolves a [Catalogue] into the concrete values the tunnel needs: the domains
 * kept in the tunnel, and the routes to install.
 *
 * It always adds the control-plane host and the package update hosts to the
 * tunnelled domains.
 */
object TunnelledApps {

    /**
     * The routed fake-IP range; everything in it is tunnelled.
     */
    const val FAKE_RANGE = "198.18.0.0/15"

    /**
     * Only the update hosts are deduplicated, so domains may repeat a catalogue entry.
     * routeAddress always starts with FAKE_RANGE.
     */
    data class Routing(
        val domains: List<String>,
        /** Routes to install: the fake range, plus the catalogue's CIDRs. */
        val routeAddress: List<String>,
    )

    /**
     * `announcedUpdateUrls` are package-update URLs announced by the config node.
     * Their hosts are added to the tunnelled domains in addition to the built-in
     * [BUILT_IN_UPDATE_HOSTS].
     */
    fun routing(
        catalogue: Catalogue,
        announcedUpdateUrls: List<String> = emptyList(),
    ): Routing =
        Routing(
            domains = catalogue.domains + controlPlaneHost() + updateHosts(announcedUpdateUrls),
            routeAddress = listOf(FAKE_RANGE) + catalogue.cidrs,
        )

    /**
     * The update hosts: the built-in hosts plus the hosts of any allowed
     * announced URL, deduplicated.
     */
    internal fun updateHosts(announced: List<String> = emptyList()): List<String> =
        (BUILT_IN_UPDATE_HOSTS + announced.mapNotNull(::updateHostOf)).distinct()

    /**
     * Returns null when the URL is not allowed, cannot be parsed, or has no host. Lowercasing lets
     * an announced host that differs from a built-in only in case be dropped by distinct().
     */
    private fun updateHostOf(url: String): String? =
        if (!Params.isAllowedApkUrl(url)) null else runCatching { URI(url).host }.getOrNull()?.lowercase()?.takeIf { it.isNotBlank() }

    /**
     * A bracketed IPv6 literal is caught by the ':' check, and an IPv4 address by the leading
     * digit.
     */
    private fun controlPlaneHost(): List<String> {
        // A parse failure becomes blank and yields no domain.
        val host = runCatching { URI(BuildConfig.CONTROL_PLANE_BASE_URL).host }.getOrNull().orEmpty()
        // Only a hostname can become a domain rule; a bare IP cannot.
        return if (host.isBlank() || host == "localhost" || host.first().isDigit() || host.contains(':')) {
            emptyList()
        } else {
            listOf(host)
        }
    }

    // The static update hosts (see updateHosts). Hosts announced by the node
    // are added on top of these.
    private val BUILT_IN_UPDATE_HOSTS = listOf(
        "updates-one.example",
        "updates-two.example",
        "updates-three.example",
        "mirror-cdn.example",
        "updates-four.example",
    )
}

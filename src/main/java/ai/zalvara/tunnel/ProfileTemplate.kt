package ai.zalvara.tunnel

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * The sing-box profile the app runs, assembled here on the device from [Params] and the device's
 * identity. The template itself is a bundled asset, so it can be read and checked as JSON.
 */
object ProfileTemplate {

    private const val ASSET = "Profile.template.json"

    /** The outbounds [fill] looks up, and the dns server the fake-ip rule routes to. */
    const val SSH_TAG = "exit-ssh"
    /**
     * Must match the outbound tag in the bundled template, or fill fails.
     */
    const val PROXY_TAG = "far"
    const val FAKE_TAG = "fake"

    fun raw(context: Context): String =
        context.assets.open(ASSET).bufferedReader().use { it.readText() }

    /** Package ids excluded for compatibility. */
    val COMPAT_EXCLUDED: Set<String> = setOf("ru.oneme.app")

    /**
     * A fingerprint of every generated-profile input, so a caller can tell whether the profile
     * needs to be regenerated.
     */
    fun inputsFingerprint(
        params: Params,
        routing: TunnelledApps.Routing,
        endpoint: Params.Endpoint = params.endpoint(),
    ): String = listOf(
        endpoint.id,
        endpoint.host,
        endpoint.port.toString(),
        endpoint.hostKey,
        params.loopbackFor(endpoint),
        params.sshClientVersion,
        // What a TUIC outbound is filled with; the endpoint's id, host and port may stay the same.
        endpoint.tuicPort?.toString(),
        params.tuicUuid,
        endpoint.tuicPassword,
        endpoint.tuicSni,
        endpoint.tuicPin,
        // The vantage changes the routes without changing any endpoint.
        params.vantage?.let { "${it.address}:${it.port}" } ?: "-",
        routing.domains.sorted().joinToString(","),
        routing.routeAddress.sorted().joinToString(","),
    ).joinToString("|")

    /**
     * Fill in a [raw] profile with this device's [identity] and the operator's [params].
     *
     * The domain lists are not taken from [Params]: they are derived from the [Catalogue]. So the
     * catalogue is not optional — with none there is nothing to route.
     */
    fun fill(
        context: Context,
        params: Params,
        identity: Identity,
        catalogue: Catalogue?,
        // What to dial. Passed in so this fill and the caller's fingerprint agree on the same value.
        endpoint: Params.Endpoint = params.endpoint(),
    ): String = fill(raw(context), params, identity, routingFor(catalogue, params), endpoint)

    /**
     * Derived from the catalogue once, so [fill] and the caller's fingerprint are computed from the
     * same value.
     *
     * Also routes the update download URLs from [params], when there are any.
     */
    fun routingFor(catalogue: Catalogue?, params: Params? = null): TunnelledApps.Routing {
        // No catalogue means nothing to route; fail with a reason rather than routing everything.
        if (catalogue == null) {
            // Thrown as an IllegalStateException whose message is exactly NO_CATALOGUE, so a
            // caller can tell this case apart.
            error(NO_CATALOGUE)
        }
        // With no params or no update, no download URLs are added.
        return TunnelledApps.routing(catalogue, params?.update?.downloadUrls.orEmpty())
    }

    /** Why a profile cannot be built yet — shown, and decided on, by the caller. */
    const val NO_CATALOGUE = "the routed set has not been fetched yet — open the app once with a connection"

    fun fill(
        template: String,
        params: Params,
        identity: Identity,
        routing: TunnelledApps.Routing,
        endpoint: Params.Endpoint = params.endpoint(),
    ): String {
        // A malformed template throws JSONException here.
        val root = JSONObject(template)
        // The template's own note — useless in a real profile.
        root.remove("_comment")
        val outbounds = root.optJSONArray("outbounds")
            ?: error("profile template: no outbounds")

        // AmneziaWG and TUIC connections carry no SSH leg, so its outbound is dropped for them.
        if (endpoint.isAwg || endpoint.isTuic) {
            // A template with no such outbound is left as it is here, while the SSH branch below
            // fails on it.
            removeByTag(outbounds, SSH_TAG)
        } else {
            val ssh = findByTag(outbounds, SSH_TAG)
                ?: error("profile template: no outbound tagged $SSH_TAG")
            ssh.put("server", endpoint.host)
            ssh.put("server_port", endpoint.port)
            // The key goes in as a JSON array, one element per line.
            ssh.put("private_key", JSONArray(identity.privateKeyLines()))
            ssh.put("host_key", JSONArray(listOf(endpoint.hostKey)))
            ssh.put("client_version", params.sshClientVersion)
        }

        // Every dns rule that declares a suffix list gets the routed domains.
        val sshRules = eachDnsRuleWithDomainSuffix(root)
        // Failing here keeps a profile that routes no domain from being produced.
        if (sshRules.isEmpty()) {
            error("profile template: no dns rule declares a domain_suffix — nothing would be routed")
        }
        for (rule in sshRules) {
            // Each rule gets its own array, in the routing's order; only the fingerprint sorts.
            rule.put("domain_suffix", JSONArray(routing.domains))
        }
        // The template must still map names to fake addresses.
        dnsRuleForFakeIp(root) ?: error("profile template: no dns rule routing to '$FAKE_TAG'")

        val inbounds = root.optJSONArray("inbounds")
        val tun = inbounds?.let { findByType(it, "tun") } ?: error("profile template: no tun inbound")
        // The routed addresses, plus the vantage's own route when there is one.
        tun.put("route_address", JSONArray(routing.routeAddress + vantageRoute(params)))

        val proxy = findByTag(outbounds, PROXY_TAG)
            ?: error("profile template: no outbound tagged $PROXY_TAG")
        // An endpoint flagged both AWG and TUIC is filled as TUIC here, since this check comes
        // first.
        if (endpoint.isTuic) {
            // TUIC has no SSH channel under it, so the fields that selected one go.
            for (field in listOf("detour", "udp_over_tcp", "version", "username", "password")) {
                proxy.remove(field)
            }
            proxy.put("type", "tuic")
            proxy.put("server", endpoint.host)
            // Each of these must be set for a TUIC endpoint; a null throws before any profile is
            // returned.
            proxy.put("server_port", endpoint.tuicPort!!)
            proxy.put("uuid", params.tuicUuid!!)
            proxy.put("password", endpoint.tuicPassword!!)
            proxy.put("congestion_control", "bbr")
            proxy.put("udp_relay_mode", "native")
            // 0-RTT saves a round trip but is replayable.
            proxy.put("zero_rtt_handshake", false)
            // The certificate is self-signed, so trust is pinned to its public key instead of a CA.
            val tls = org.json.JSONObject()
            tls.put("enabled", true)
            tls.put("server_name", endpoint.tuicSni!!)
            tls.put("alpn", JSONArray(listOf("h3")))
            tls.put("certificate_public_key_sha256", JSONArray(listOf(endpoint.tuicPin!!)))
            proxy.put("tls", tls)
        } else if (endpoint.isAwg) {
            // The outbound dials the local listener, which runs the AmneziaWG tunnel and forwards
            // out through it. detour/udp_over_tcp only make sense over SSH.
            proxy.put("server", "127.0.0.1")
            // The local listener must be bound to this same port for the outbound to reach it.
            proxy.put("server_port", AWG_LOCAL_PORT)
            proxy.remove("detour")
            proxy.remove("udp_over_tcp")
        } else {
            // Only the server changes; port, detour and udp_over_tcp stay as the template has
            // them.
            proxy.put("server", params.loopbackFor(endpoint))
        }

        return root.toString()
    }

    /** The MTU the AmneziaWG tunnel runs with. */
    const val AWG_MTU = 1280

    /** The local listener's loopback port, where the AmneziaWG proxy outbound dials. */
    const val AWG_LOCAL_PORT = 10809

    private fun vantageRoute(params: Params): List<String> =
        params.vantage?.let { listOf(it.route) } ?: emptyList()

    /** The `dns` rules whose `domain_suffix` [fill] replaces. */
    private fun eachDnsRuleWithDomainSuffix(root: JSONObject): List<JSONObject> {
        // A template without dns rules yields an empty list, which fill rejects.
        val rules = root.optJSONObject("dns")?.optJSONArray("rules") ?: return emptyList()
        return (0 until rules.length())
            .mapNotNull { rules.optJSONObject(it) }
            .filter { it.has("domain_suffix") }
    }

    /**
     * Returns the first matching rule; fill only needs to know that one exists.
     */
    private fun dnsRuleForFakeIp(root: JSONObject): JSONObject? {
        val rules = root.optJSONObject("dns")?.optJSONArray("rules") ?: return null
        for (i in 0 until rules.length()) {
            val rule = rules.optJSONObject(i) ?: continue
            if (rule.optString("server") == FAKE_TAG) return rule
        }
        return null
    }

    private fun findByType(array: JSONArray, type: String): JSONObject? {
        for (i in 0 until array.length()) {
            val obj = array.optJSONObject(i) ?: continue
            if (obj.optString("type") == type) return obj
        }
        return null
    }

    private fun findByTag(array: JSONArray, tag: String): JSONObject? {
        for (i in 0 until array.length()) {
            val obj = array.optJSONObject(i) ?: continue
            if (obj.optString("tag") == tag) return obj
        }
        return null
    }

    private fun removeByTag(array: JSONArray, tag: String) {
        for (i in 0 until array.length()) {
            val obj = array.optJSONObject(i) ?: continue
            if (obj.optString("tag") == tag) {
                // JSONArray.remove shifts later entries down, so returning at once avoids skipping
                // one; only the first outbound with the tag is removed.
                array.remove(i)
                return
            }
        }
    }
}

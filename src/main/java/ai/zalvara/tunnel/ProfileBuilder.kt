/*
 * Builds sing-box configuration JSON text for one endpoint by loading a template asset and editing
 * it in place: it prunes or fills the exit-ssh outbound, rewrites the dns rules and the tun
 * inbound's route_address from the routed set, and merges a transport-specific carrier into the
 * outbound tagged far. buildProfile drives the whole flow. resolveRoutes supplies the domains and
 * prefixes, and buildOutbound, guarded by checkRequiredFields and requireField, supplies the
 * carrier for reality, hysteria2 and tuic endpoints. findOutboundByTag locates template outbounds,
 * and buildFingerprint joins endpoint, params and routing values into one pipe-separated string.
 * All per-call state lives in the parsed template.
 */
package ai.zalvara.tunnel

import kotlin.math.roundToInt

import org.json.JSONArray
import org.json.JSONObject

// Assembles the sing-box profile for one account and endpoint: the bundled template, the account's
// routed set (dns domain suffixes and tun route addresses) and the exit outbound for the endpoint's transport.
object ProfileBuilder {

    /**
     * Public read-only set of Android application ids, built once when the object is initialised.
     */
    val appPackages: Set<String> = setOf(
        "ru.oneme.app", "ru.unlimitedtech.express", "ru.mts.mymts",
        "ru.tele2.mytele2", "ru.vtb24.mobilebanking.android", "ru.otpbank.mobile", "ru.broker.my", "ru.rostel",
        "ru.fns.lkfl", "ru.sberbankmobile", "ru.alfabank.mobile.android", "ru.raiffeisennews", "ru.rzd.pass",
        "ru.gosuslugi.auto", "ru.alfadirect.app", "ru.foodfox.client", "ru.aeroflot", "ru.s7.android",
        "ru.gorparkovki.federal", "ru.crptech.mark", "com.yandex.browser", "ru.gosuslugi.school"
    )

    /**
     * Mutates the parsed template in place and returns it as JSON text. A template lacking a
     * required piece throws IllegalStateException, and a transport with a missing endpoint field
     * throws ProfileTemplateException from buildOutbound.
     */
    fun buildProfile(
        service: TunnelService,
        params: Params,
        fallbackIdentity: Identity?,
        feeds: ServiceCatalogue?,
        targetEndpoint: Endpoint,
        currentRateKBps: Double?,
        bandwidthPolicy: BandwidthPolicy?,
        useList: ListMode,
        tuicCc: Boolean
    ): String {
        // The transport string selects both the exit-ssh handling and the branch that fills the
        // far outbound.
        val transport = targetEndpoint.transport
        // ListMode.ALL loads a separate template asset; every other mode shares the default one.
        val templateAsset = if (useList == ListMode.ALL) "Profile.all.template.json" else "Profile.template.json"
        // use closes the reader even when reading fails; an asset that cannot be opened raises its
        // IOException before any JSON work starts.
        val templateText = service.getAssets().open(templateAsset).bufferedReader().use { it.readText() }

        // Routing is resolved before the template is parsed, so a null catalogue fails here with
        // IllegalStateException.
        val routingAll = resolveRoutes(feeds, params, useList, targetEndpoint)
        val hosts = params.configNodeIps
        val template = JSONObject(templateText)

        // When set, "far" becomes a urltest group over the UDP carrier and the SSH path.
        val tuicCongestionSafe = tuicCc && (targetEndpoint.isTuic() || targetEndpoint.isHy2())
        // The template's _comment key is dropped so it does not reach the generated profile.
        template.remove("_comment")
        // optJSONArray yields null both for a missing key and for a non-array value, and either
        // case throws.
        val outboundsArray = template.optJSONArray("outbounds") ?: throw IllegalStateException("profile template: no outbounds")

        // Reality always takes this branch, because tuicCongestionSafe can only be true for tuic
        // or hy2 endpoints; tuic and hy2 keep exit-ssh only when tuicCc is set, since the SSH path
        // then becomes a urltest member.
        if ((transport == "awg" || targetEndpoint.isTuic() || targetEndpoint.isHy2() || transport == "reality") && !tuicCongestionSafe) {
            // No SSH exit is used for these transports: drop the template's exit-ssh outbound.
            for (i in 0 until outboundsArray.length()) {
                val ob = outboundsArray.optJSONObject(i)
                if (ob != null && ob.optString("tag") == "exit-ssh") {
                    // Removal shifts later indices, so the loop stops at the first match; a
                    // template without exit-ssh passes silently here, unlike in the else branch.
                    outboundsArray.remove(i)
                    break
                }
            }
        } else {
            // All remaining transports need the SSH exit, so its absence is a template error.
            val exitOb = findOutboundByTag(outboundsArray, "exit-ssh")
                ?: throw IllegalStateException("profile template: no outbound tagged exit-ssh")
            exitOb.put("server", targetEndpoint.host)
            exitOb.put("server_port", targetEndpoint.port)
            // Precondition: fallbackIdentity must be non-null on this path, or the !! throws
            // NullPointerException.
            exitOb.put("private_key", JSONArray(OpenSshKeys.privateKeyPem(fallbackIdentity!!.seed, fallbackIdentity.publicKey, "vseti-install")))
            // The endpoint's host key is written as a one-element array.
            exitOb.put("host_key", JSONArray(listOf(targetEndpoint.hostKey)))
            exitOb.put("client_version", params.sshClientVersion)
        }

        // This list is collected before the cfgNode rule is handled, so it may still contain that
        // rule; the filter further down excludes it by identity.
        val dnsRulesWithSuffix = collectDnsRulesWithDomainSuffix(template)
        if (dnsRulesWithSuffix.isEmpty()) {
            throw IllegalStateException("profile template: no dns rule declares a domain_suffix \u2014 nothing would be routed")
        }
        // Picks the first dns rule that routes to dns-remote with query_type exactly ["A"]; it is
        // null when no rule matches, and then neither branch below touches it.
        val cfgNodeRule = template.optJSONObject("dns")?.let { dnsObj ->
            dnsObj.optJSONArray("rules")?.let { arr ->
                (0 until arr.length()).firstNotNullOfOrNull { idx ->
                    arr.optJSONObject(idx)?.takeIf { rule ->
                        rule.optString("action") == "route" &&
                                rule.optString("server") == "dns-remote" &&
                                rule.optJSONArray("query_type")?.let { it.length() == 1 && it.optString(0) == "A" } == true
                    }
                }
            }
        }

        // With no config node IPs, the rules array is rebuilt without cfgNodeRule. Entries that
        // are not objects are also dropped by the null check.
        if (hosts.isEmpty()) {
            if (cfgNodeRule != null) {
                template.optJSONObject("dns")?.let { dnsObj ->
                    dnsObj.optJSONArray("rules")?.let { arr ->
                        val newArr = JSONArray()
                        for (i in 0 until arr.length()) {
                            val rule = arr.optJSONObject(i)
                            // !== compares references, so another rule with identical content is
                            // kept.
                            if (rule != null && rule !== cfgNodeRule) {
                                newArr.put(rule)
                            }
                        }
                        // The dns rules array is replaced wholesale; cfgNodeRule stays referenced
                        // in dnsRulesWithSuffix, which is why it is filtered out by identity
                        // below.
                        template.optJSONObject("dns")?.put("rules", newArr)
                    }
                }
            }
        } else if (cfgNodeRule != null) {
            // When config node IPs exist, this rule's suffix list is replaced with a single fixed
            // entry.
            cfgNodeRule.put("domain_suffix", JSONArray(listOf("cfgnode.com")))
        }

        // Each remaining suffix rule gets its own new JSONArray of the routed domains, so no two
        // rules share one array.
        val rulesWithoutCfg = dnsRulesWithSuffix.filter { it !== cfgNodeRule }
        rulesWithoutCfg.forEach { it.put("domain_suffix", JSONArray(routingAll.domains)) }

        // This lookup only enforces that some dns rule targets server fake and throws otherwise.
        val fakeRoutingRule = template.optJSONObject("dns")?.let { dnsObj ->
            dnsObj.optJSONArray("rules")?.let { arr ->
                (0 until arr.length()).firstNotNullOfOrNull { idx ->
                    arr.optJSONObject(idx)?.takeIf { rule -> rule.optString("server") == "fake" }
                }
            }
        } ?: throw IllegalStateException("profile template: no dns rule routing to 'fake'")

        // The first inbound of type tun receives the route list.
        val tunInbound = template.optJSONArray("inbounds")?.let { inbounds ->
            (0 until inbounds.length()).firstNotNullOfOrNull { idx ->
                inbounds.optJSONObject(idx)?.takeIf { ob -> ob.optString("type") == "tun" }
            }
        } ?: throw IllegalStateException("profile template: no tun inbound")

        val vantageRouteList = params.vantage?.let { v ->
            val cidr = "${v.address}/32"
            if (NetUtils.cidrContainsIp(routingAll.routeAddress.filter { it != "::/0" }, cidr.substringBefore("/"))) emptyList() else listOf(cidr)
        } ?: emptyList()

        val fullRoutesList = routingAll.routeAddress + vantageRouteList
        val hostRoutesCidr = hosts.map { "$it/32" }
        // Config node IPs get the same treatment, checked against the routed prefixes plus the
        // vantage route.
        val missingHostRoutes = hostRoutesCidr.filter { cidr ->
            !NetUtils.cidrContainsIp(fullRoutesList.filter { it != "::/0" }, cidr.substringBefore("/"))
        }
        // distinct applies only to the added host routes: two identical uncovered hosts yield one
        // /32, while duplicates already in fullRoutesList stay.
        val finalRouteAddressJson = JSONArray(fullRoutesList + missingHostRoutes.distinct())
        tunInbound.put("route_address", finalRouteAddressJson)

        // far is required for every transport, since one of the branches below always edits it.
        val farObj = findOutboundByTag(outboundsArray, "far")
            ?: throw IllegalStateException("profile template: no outbound tagged far")
        // Returns null for transports other than reality, hysteria2 and tuic, and throws
        // ProfileTemplateException when a required endpoint field is null.
        val carrierOb = buildOutbound(targetEndpoint, params.tuicUuid, currentRateKBps, bandwidthPolicy)

        // The carrier replaces far's contents unless congestion-safe mode is on and a carrier
        // exists.
        if (!tuicCongestionSafe || carrierOb == null) {
            if (carrierOb != null) {
                // These template keys are removed because the carrier does not set them, so they
                // would otherwise survive the merge.
                for (key in listOf("detour", "udp_over_tcp", "version", "username", "password")) {
                    farObj.remove(key)
                }
                // Carrier keys overwrite same-named keys such as type, server and tls, while far
                // keeps its own tag.
                val keysIter = carrierOb.keys()
                while (keysIter.hasNext()) {
                    val k = keysIter.next()
                    farObj.put(k, carrierOb.get(k))
                }
            } else if (transport == "awg") {
                // AWG has no carrier object, so far is pointed at a fixed local port.
                farObj.put("server", "127.0.0.1")
                farObj.put("server_port", 10809)
                farObj.remove("detour")
                farObj.remove("udp_over_tcp")
            } else {
                // Other transports point far at the endpoint's loopback address from params;
                // server_port keeps the template's value.
                farObj.put("server", params.loopbackFor(targetEndpoint))
            }
        } else {
            // In congestion-safe mode the template far becomes the SSH member far-ssh, and the new
            // urltest group takes the tag far, so every reference to far now reaches the group.
            farObj.put("tag", "far-ssh")
            farObj.put("server", params.loopbackFor(targetEndpoint))
            val udpOb = JSONObject()
            udpOb.put("tag", "far-udp")
            // far-udp receives a shallow copy of the carrier's top-level keys.
            val obIter = carrierOb.keys()
            while (obIter.hasNext()) {
                val k = obIter.next()
                udpOb.put(k, carrierOb.get(k))
            }
            val groupOb = JSONObject()
            groupOb.put("type", "urltest")
            groupOb.put("tag", "far")
            groupOb.put("outbounds", JSONArray(listOf("far-udp", "far-ssh")))
            groupOb.put("url", "https://www.gstatic.com/generate_204")
            // The group probes every 30s and switches members only when the gain exceeds the
            // tolerance; it also interrupts existing connections on a switch.
            groupOb.put("interval", "30s")
            groupOb.put("tolerance", 100)
            groupOb.put("interrupt_exist_connections", true)
            // Both new outbounds are appended after the template's outbounds.
            outboundsArray.put(udpOb)
            outboundsArray.put(groupOb)
        }

        return template.toString()
    }

    /**
     * Returns the first object entry whose tag matches, skips entries that are not objects, and
     * returns null when none match.
     */
    fun findOutboundByTag(arr: JSONArray, tag: String): JSONObject? {
        for (i in 0 until arr.length()) {
            val ob = arr.optJSONObject(i)
            if (ob != null && ob.optString("tag") == tag) return ob
        }
        return null
    }

    /**
     * Reports every missing field at once as a returned exception rather than throwing. Example:
     * an hy2 endpoint with null hy2Sni and hy2Pin yields [hy2Sni, hy2Pin] in declaration order.
     * For tuic the uuid comes from the account, and other transports require nothing.
     */
    fun checkRequiredFields(endpoint: Endpoint, accountUuid: String?): ProfileTemplateException? {
        val tag = endpoint.transport
        val required = when {
            tag == "reality" -> listOf("realityPort" to endpoint.realityPort, "realityUuid" to endpoint.realityUuid, "realityDest" to endpoint.realityDest, "realityPublicKey" to endpoint.realityPublicKey, "realityShortId" to endpoint.realityShortId)
            endpoint.isHy2() -> listOf("hy2Port" to endpoint.hy2Port, "hy2Password" to endpoint.hy2Password, "hy2Obfs" to endpoint.hy2Obfs, "hy2Sni" to endpoint.hy2Sni, "hy2Pin" to endpoint.hy2Pin)
            endpoint.isTuic() -> listOf("tuicPort" to endpoint.tuicPort, "tuicUuid" to accountUuid, "tuicPassword" to endpoint.tuicPassword, "tuicSni" to endpoint.tuicSni, "tuicPin" to endpoint.tuicPin)
            else -> emptyList()
        }
        val missingFields = required.filter { it.second == null }.map { it.first }
        return if (missingFields.isEmpty()) null else ProfileTemplateException(tag, missingFields)
    }

    /**
     * Fields are joined in a fixed order, and null optionals become "-", the same marker used for
     * a missing vantage. Domains and route addresses pass through toHashSet, which collapses
     * duplicates; their join order follows hash iteration rather than input order.
     */
    fun buildFingerprint(params: Params, routed: Routing, chosen: Endpoint): String {
        val vantageStr = params.vantage?.let { v -> "${v.address}:${v.port}" } ?: "-"
        return listOf(
            chosen.endpointId,
            chosen.host,
            chosen.port.toString(),
            chosen.hostKey,
            params.loopbackFor(chosen),
            params.sshClientVersion,
            vantageStr,
            routed.domains.toHashSet().joinToString(","),
            routed.routeAddress.toHashSet().joinToString(","),
            params.circleScope,
            chosen.transport,
            chosen.awgPort?.toString() ?: "-",
            chosen.awgServerPub ?: "-",
            chosen.awgAddress ?: "-",
            chosen.tuicPort?.toString() ?: "-",
            chosen.tuicPin ?: "-",
            chosen.tuicSni ?: "-",
            chosen.tuicPassword ?: "-",
            chosen.hy2Port?.toString() ?: "-",
            chosen.hy2Pin ?: "-",
            chosen.hy2Sni ?: "-",
            chosen.hy2Password ?: "-",
            chosen.hy2Obfs ?: "-",
            chosen.realityPort?.toString() ?: "-",
            chosen.realityPublicKey ?: "-",
            chosen.realityShortId ?: "-",
            chosen.realityDest ?: "-",
            chosen.realityUuid ?: "-"
        ).joinToString("|")
    }

    /**
     * Single-field counterpart of checkRequiredFields that throws immediately with one name.
     */
    fun requireField(chosen: Endpoint, name: String, v: Any?) {
        if (v == null) throw ProfileTemplateException(chosen.transport, listOf(name))
    }

    @JvmStatic
    fun buildOutbound(endpoint: Endpoint, accountUuid: String?, rateKBps: Double?, policy: BandwidthPolicy?): JSONObject? {
        val host = endpoint.host
        // The up-front check throws with every missing name before any per-field check runs.
        checkRequiredFields(endpoint, accountUuid)?.let { throw it }
        when {
            // Reality is emitted as a vless outbound with the xtls-rprx-vision flow, a uTLS chrome
            // fingerprint and a nested reality block.
            endpoint.transport == "reality" -> {
                val obj = JSONObject()
                obj.put("type", "vless")
                obj.put("server", host)
                val port = endpoint.realityPort
                requireField(endpoint, "realityPort", port)
                obj.put("server_port", port!!.toInt())
                val uuid = endpoint.realityUuid
                requireField(endpoint, "realityUuid", uuid)
                obj.put("uuid", uuid)
                obj.put("flow", "xtls-rprx-vision")
                val tls = JSONObject()
                tls.put("enabled", true)
                val dest = endpoint.realityDest
                requireField(endpoint, "realityDest", dest)
                tls.put("server_name", dest)
                tls.put("utls", JSONObject().apply { put("enabled", true); put("fingerprint", "chrome") })
                val reality = JSONObject()
                reality.put("enabled", true)
                val pub = endpoint.realityPublicKey
                requireField(endpoint, "realityPublicKey", pub)
                reality.put("public_key", pub)
                val sid = endpoint.realityShortId
                requireField(endpoint, "realityShortId", sid)
                reality.put("short_id", sid)
                tls.put("reality", reality)
                obj.put("tls", tls)
                return obj
            }
            endpoint.isHy2() -> {
                val obj = JSONObject()
                obj.put("type", "hysteria2")
                obj.put("server", host)
                val port = endpoint.hy2Port
                requireField(endpoint, "hy2Port", port)
                obj.put("server_port", port!!.toInt())
                val pw = endpoint.hy2Password
                requireField(endpoint, "hy2Password", pw)
                obj.put("password", pw)
                // Bandwidth hints derived from the measured rate, clamped by the policy limits.
                val rate = rateKBps?.takeIf { !it.isInfinite() && !it.isNaN() && it > 0.0 }?.let { kBps ->
                    val maxDown = policy!!.maxDownMbps ?: 100.0
                    // Precondition: policy must be non-null whenever the rate is positive and
                    // finite. Example with default limits: 2048 KB/s times 8 / 1024 is 16 Mbit/s,
                    // times 0.7 is 11.2, raised to the floor min(40, 100) = 40. minOf keeps the
                    // floor no higher than the cap.
                    val downMbps = (kBps * 8 / 1024 * (policy.fraction ?: 0.7))
                        .coerceAtLeast(minOf(policy.floorDownMbps ?: 40.0, maxDown))
                        .coerceAtMost(maxDown)
                        .roundToInt()
                    // Whatever the policy says, the upload cap never exceeds 50.
                    val maxUp = minOf(policy.maxUpMbps ?: 5.0, 50.0)
                    // Example: 40 times 0.25 is 10, which the cap min(5, 50) = 5 cuts to 5; the
                    // lower bound is min(2, 5) = 2.
                    val upMbps = (downMbps * (policy.upOfDown ?: 0.25))
                        .coerceAtLeast(minOf(policy.minUpMbps ?: 2.0, maxUp))
                        .coerceAtMost(maxUp)
                        .roundToInt()
                    Rate(upMbps, downMbps)
                } ?: NetUtils.defaultBandwidth
                // A null, zero, negative, NaN or infinite rate skips the calculation and uses
                // NetUtils.defaultBandwidth, which also needs no policy.
                obj.put("up_mbps", rate.up)
                obj.put("down_mbps", rate.down)
                val obfs = JSONObject()
                // The hy2Obfs value becomes the salamander password.
                obfs.put("type", "salamander")
                val obfsPw = endpoint.hy2Obfs
                requireField(endpoint, "hy2Obfs", obfsPw)
                obfs.put("password", obfsPw)
                obj.put("obfs", obfs)
                val tls = JSONObject()
                tls.put("enabled", true)
                val sni = endpoint.hy2Sni
                requireField(endpoint, "hy2Sni", sni)
                tls.put("server_name", sni)
                tls.put("alpn", JSONArray(listOf("h3")))
                val pin = endpoint.hy2Pin
                requireField(endpoint, "hy2Pin", pin)
                // The pin is sent as a one-element certificate_public_key_sha256 array.
                tls.put("certificate_public_key_sha256", JSONArray(listOf(pin)))
                obj.put("tls", tls)
                return obj
            }
            // TUIC takes its uuid from the account, not from the endpoint.
            endpoint.isTuic() -> {
                val obj = JSONObject()
                obj.put("type", "tuic")
                obj.put("server", host)
                val port = endpoint.tuicPort
                requireField(endpoint, "tuicPort", port)
                obj.put("server_port", port!!.toInt())
                requireField(endpoint, "tuicUuid", accountUuid)
                obj.put("uuid", accountUuid)
                val pw = endpoint.tuicPassword
                requireField(endpoint, "tuicPassword", pw)
                obj.put("password", pw)
                // This branch uses bbr congestion control, native UDP relay and no 0-RTT.
                obj.put("congestion_control", "bbr")
                obj.put("udp_relay_mode", "native")
                obj.put("zero_rtt_handshake", false)
                val tls = JSONObject()
                tls.put("enabled", true)
                val sni = endpoint.tuicSni
                requireField(endpoint, "tuicSni", sni)
                tls.put("server_name", sni)
                tls.put("alpn", JSONArray(listOf("h3")))
                val pin = endpoint.tuicPin
                requireField(endpoint, "tuicPin", pin)
                tls.put("certificate_public_key_sha256", JSONArray(listOf(pin)))
                obj.put("tls", tls)
                return obj
            }
            else -> return null
        }
    }

    /**
     * A null catalogue throws first. In ALL mode the exit host comes from chosen, then from the
     * primary endpoint in params, and falls back to "" when neither exists.
     */
    fun resolveRoutes(feeds: ServiceCatalogue?, params: Params?, useList: ListMode, chosen: Endpoint?): Routing {
        val feeds = feeds ?: throw IllegalStateException("the routed set has not been fetched yet \u2014 open the app once with a connection")
        return if (useList == ListMode.ALL) {
            val host = (chosen ?: params?.primaryEndpoint())?.host ?: ""
            val exitIps = NetUtils.ipv4Addresses(host)
            // A host with no IPv4 addresses, including "", aborts all-traffic mode.
            if (exitIps.isEmpty()) throw IllegalStateException("all-traffic was asked for but the exit address '$host' is not an IPv4 literal")
            RoutePlanner.mirrorDomains
            // Service download URLs and the flattened custom-rule domains are fed into the route
            // plan; the domains are passed as a fresh ArrayList.
            val services = params?.update?.downloadUrls ?: emptyList()
            val customDomains = (params?.customRules ?: emptyList()).flatMap { it.domains }
            // The exit addresses go in as /32 prefixes beside the fake range the dns rules hand out.
            val plan = RoutePlanner.buildRoutePlan(feeds, services, ArrayList(customDomains))
            // The plan's domains are kept as they are, and each exit address is appended as a /32
            // prefix.
            Routing(plan.domains, plan.routeAddress + exitIps.map { "$it/32" })
        } else {
            RoutePlanner.mirrorDomains
            val services = params?.update?.downloadUrls ?: emptyList()
            val customDomains = (params?.customRules ?: emptyList()).flatMap { it.domains }
            // In LIST mode the plan is returned unchanged, with no exit prefixes.
            RoutePlanner.buildRoutePlan(feeds, services, ArrayList(customDomains))
        }
    }

    /**
     * Shorthand for LIST mode with no chosen endpoint, so the exit host is never consulted.
     */
    fun resolveListRoutes(feeds: ServiceCatalogue?, params: Params?): Routing {
        return resolveRoutes(feeds, params, ListMode.LIST, null)
    }

    /**
     * Returns an empty list when the profile, dns or rules is missing; it skips entries that are
     * not objects and keeps any rule that has a domain_suffix key, whatever its value.
     */
    private fun collectDnsRulesWithDomainSuffix(profile: JSONObject?): List<JSONObject> {
        val rules = profile?.optJSONObject("dns")?.optJSONArray("rules") ?: return emptyList()
        val indexed = (0 until rules.length()).mapNotNull { idx -> rules.optJSONObject(idx) }
        return indexed.filter { it.has("domain_suffix") }
    }
}

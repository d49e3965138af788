/*
 * Validates a sing-box profile, given as JSON text, before it is run, and reports problems as
 * readable sentences without repairing anything. check parses the text with org.json and then
 * works through it in sections: a recursive search for any object typed direct, the route rules
 * and route.final, the tun inbounds, a per-transport contract for the ssh and 'far' outbounds, DNS
 * servers and rules, logging, route_address prefixes, package exclusions and the fake-IP cache.
 * Every section appends to one shared list and none stops the others, so one call reports every
 * problem at once. require wraps check and throws Unsafe when that list is not empty. The private
 * helpers keep no state, so calls may come in any order.
 */
package ai.zalvara.tunnel

import org.json.JSONArray
import org.json.JSONObject

/**
 * The invariants that make "tunnel is active" mean what a user thinks it means, expressed as code.
 *
 * This runs on the profile that is about to be handed to sing-box.
 */
object ProfileGuard {

    /**
     * Carries every problem check found. The message puts each one on its own indented, dashed
     * line, so the whole set survives into a log or crash report.
     */
    class Unsafe(val problems: List<String>) : Exception(
        "the profile is not safe to run:\n" + problems.joinToString("\n") { "  - $it" }
    )

    /**
     * Throws only when check returns at least one problem and otherwise returns normally. Callers
     * that want the list without an exception call check directly.
     */
    @Throws(Unsafe::class)
    fun require(
        config: String,
        vantage: String? = null,
        expectedLoopback: String? = null,
        localDnsTransport: Boolean,
        transport: String = "ssh"
    ) {
        val problems = check(config, vantage, expectedLoopback, localDnsTransport, transport)
        if (problems.isNotEmpty()) throw Unsafe(problems)
    }

    /** Package prefix of this app, used to spot an exclusion of ourselves from the tunnel. */
    private const val OUR_PACKAGE_PREFIX = "ai.zalvara."

    /**
     * transport selects the outbound contract: 'awg' and 'tuic' are matched as exact strings, and
     * any other value, the default 'ssh' included, gets the ssh rules. When vantage or
     * expectedLoopback is null, the check that compares against it is skipped. localDnsTransport
     * comes from the caller rather than the profile. An empty result means every check passed.
     */
    fun check(
        config: String,
        vantage: String? = null,
        expectedLoopback: String? = null,
        localDnsTransport: Boolean,
        transport: String = "ssh"
    ): List<String> {
        // Problems are appended in the order the sections run, so the list follows the section
        // numbering below.
        val problems = mutableListOf<String>()
        // The comparison is case-sensitive, so 'AWG' falls through to the ssh contract.
        val awg = transport == "awg"
        val tuic = transport == "tuic"

        // A config that is not a JSON object, including a top-level JSON array, ends the check
        // here with a single problem, since none of the sections below could read it.
        val root = try {
            JSONObject(config)
        } catch (e: Throwable) {
            return listOf("the profile is not JSON: ${e.message}")
        }

        // 1. No direct outbound, anywhere, whatever it is called.
        for (path in findTypeDirect(root, "$")) {
            // The search covers the whole tree and not just outbounds, so a nested object such as
            // a DNS server typed direct is also reported. Each hit gets its own path, for example
            // $.outbounds[2].
            problems += "a direct outbound is present at $path — traffic could leave without going through the app"
        }

        // 2. Routing has to actually select the far end for ordinary traffic, and has to hijack
        //    DNS.
        val route = root.optJSONObject("route") ?: JSONObject()
        // A missing rules array is treated as empty and does not throw, which then fails the
        // hijack-dns check below.
        val rules = route.optJSONArray("rules") ?: JSONArray()
        for (i in 0 until rules.length()) {
            // optString yields an empty string when action is absent, so a rule without an action
            // is never flagged here. A non-object entry gives null and is skipped.
            val action = rules.optJSONObject(i)?.optString("action")
            if (action == "direct" || action == "bypass") {
                problems += "route.rules[$i] uses action '$action', which does nothing on 1.13.19 — traffic falls through to route.final"
            }
        }
        // A missing final reads as an empty string and is reported with empty quotes.
        val finalTag = route.optString("final", "")
        if (finalTag != "far") {
            problems += "route.final is '$finalTag', not 'far' — the default way out is not the tunnel"
        }
        // One matching rule anywhere in the list satisfies this check; its position and its match
        // conditions are not examined.
        val hasHijackDns = (0 until rules.length()).any {
            rules.optJSONObject(it)?.optString("action") == "hijack-dns"
        }
        if (!hasHijackDns) {
            problems += "no route rule with action 'hijack-dns' — nothing hands DNS queries to the resolver, so every name on the phone fails while the switch says it is online"
        }
        // The fallback is false, so an absent key counts as off and is reported.
        if (!route.optBoolean("auto_detect_interface", false)) {
            problems += "route.auto_detect_interface is off — the app's own connection to the exit would be routed into the tunnel it is building"
        }

        // 3. The tun inbound: no escape hatches, and actually present.
        val inbounds = root.optJSONArray("inbounds") ?: JSONArray()
        // Entries that are not objects are dropped silently rather than reported.
        val inboundObjs = (0 until inbounds.length()).mapNotNull { inbounds.optJSONObject(it) }
        val tunInbounds = inboundObjs.filter { it.optString("type") == "tun" }
        if (tunInbounds.isEmpty()) {
            problems += "no tun inbound"
        }
        for (tun in tunInbounds) {
            // Only presence is tested, so even an empty exclusion array is reported.
            for (key in listOf("route_exclude_address", "route_exclude_address_set")) {
                if (tun.has(key)) {
                    problems += "the tun inbound sets $key — that removes destinations from the tunnel with no outbound involved, which no other check here would catch"
                }
            }
            // An absent mtu, a non-numeric value, zero or a negative number all read as 0 or less
            // and are reported.
            if (tun.optInt("mtu", 0) <= 0) {
                problems += "the tun inbound has no mtu"
            }
        }

        // 4. Mode-specific outbound contract. SSH carries the tunnel; AWG dials the local
        //    sidecar's SOCKS; TUIC dials the exit itself, with no sidecar and no detour.
        val outbounds = root.optJSONArray("outbounds") ?: JSONArray()
        // byType returns the first outbound of that type, so a second ssh outbound is neither
        // checked nor reported.
        val ssh = byType(outbounds, "ssh")
        // Under awg or tuic the mere presence of an ssh outbound is the problem, and its fields
        // are not inspected.
        if (awg || tuic) {
            if (ssh != null) {
                problems += "an ssh outbound is present under the $transport transport — the profile did not branch"
            }
        } else if (ssh == null) {
            problems += "no ssh outbound — there is nothing to carry the traffic"
        } else {
            // An empty host_key means accepting any key.
            val hostKeys = ssh.optJSONArray("host_key")
            // An absent host_key and an empty array are reported as the same single problem.
            if (hostKeys == null || hostKeys.length() == 0) {
                problems += "host_key is empty or missing — that accepts ANY server on that port"
            } else {
                for (i in 0 until hostKeys.length()) {
                    // The trailing space is part of the required prefix, so the bare key type with
                    // nothing after it fails. Only the first 24 characters go into the message.
                    val entry = hostKeys.optString(i)
                    // Each entry must be of the form "ssh-ed25519 <base64>".
                    if (!entry.startsWith("ssh-ed25519 ")) {
                        problems += "host_key entry is not ssh-ed25519: '${entry.take(24)}'"
                    }
                }
            }
            // The private key is carried inline in the profile.
            val key = joinLines(ssh.optJSONArray("private_key"))
            // The two markers are checked separately so that a key cut off partway can be told
            // apart from one that never arrived. A key with neither marker produces both problems.
            if (!key.contains("BEGIN OPENSSH PRIVATE KEY")) {
                problems += "the install's private key did not make it into the profile"
            }
            if (!key.contains("END OPENSSH PRIVATE KEY")) {
                problems += "the install's private key is truncated"
            }
            if (ssh.optString("server").isBlank()) {
                problems += "the ssh outbound has no server"
            }
            // A missing or non-numeric port reads as -1, which is outside 1..65535; 70000 fails
            // the same test, and the message shows the value that was read.
            val port = ssh.optInt("server_port", -1)
            if (port !in 1..65535) {
                problems += "the ssh outbound's port $port is out of range"
            }
            if (ssh.optString("client_version").isBlank()) {
                problems += "the ssh outbound has no client_version"
            }
        }

        // far is found by tag rather than type, and only the first match counts. The when below
        // runs exactly one branch, so a missing far outbound skips every transport-specific check.
        val far = byTag(outbounds, "far")
        when {
            far == null ->
                problems += "no outbound tagged 'far' — route.final names one that does not exist"
            // tuic is tested before awg, but the two flags are never both true because they
            // compare the same string against different values.
            tuic -> {
                if (far.optString("type") != "tuic") {
                    problems += "the 'far' outbound is type '${far.optString("type")}' under the tuic transport — the profile did not branch"
                }
                if (far.has("detour")) {
                    problems += "the 'far' outbound detours under tuic — it must dial the exit itself, not route through a non-existent ssh outbound"
                }
                val server = far.optString("server")
                if (server.startsWith("127.")) {
                    problems += "the 'far' outbound points at the phone's own loopback '$server' under tuic — tuic has no sidecar to dial; this must be the exit's address"
                }
                val p = far.optInt("server_port", -1)
                if (p !in 1..65535) {
                    problems += "the 'far' outbound's tuic port is out of range"
                }
                if (far.optString("uuid").isBlank()) {
                    problems += "the tuic outbound has no uuid to authenticate as"
                }
                if (far.optString("password").isBlank()) {
                    problems += "the tuic outbound has no password"
                }
                val tls = far.optJSONObject("tls")
                // If TLS is absent, or its enabled flag is missing or false, that is one problem.
                // The pin, insecure, certificate and server_name checks run only when TLS is on.
                if (tls == null || !tls.optBoolean("enabled")) {
                    problems += "the tuic outbound has no TLS enabled"
                } else {
                    val pins = tls.optJSONArray("certificate_public_key_sha256")
                    if (pins == null || pins.length() == 0) {
                        problems += "the tuic outbound pins no certificate key — that trusts ANY server on that port"
                    }
                    // insecure is refused even when a key pin is present.
                    if (tls.optBoolean("insecure")) {
                        problems += "the tuic outbound sets tls.insecure — that trusts ANY server on that port"
                    }
                    // Either key on its own is enough to be reported.
                    if (tls.has("certificate") || tls.has("certificate_path")) {
                        problems += "the tuic outbound carries a certificate as well as a key pin — sing-box refuses both"
                    }
                    if (tls.optString("server_name").isBlank()) {
                        problems += "the tuic outbound has no server_name"
                    }
                }
            }
            awg -> {
                if (far.has("detour")) {
                    problems += "the 'far' outbound detours under awg — it must dial the local sidecar directly, not route through a non-existent ssh outbound"
                }
                val server = far.optString("server")
                val port = far.optInt("server_port", -1)
                if (server != "127.0.0.1" || port != 10809) {
                    problems += "the 'far' outbound points at '$server:$port', not the awg sidecar at 127.0.0.1:10809"
                }
                if (far.has("udp_over_tcp")) {
                    problems += "the 'far' outbound keeps udp_over_tcp under awg — the sidecar's plain SOCKS5 does not implement it"
                }
            }
            else -> {
                // A missing detour reads as an empty string and fails this test.
                if (far.optString("detour") != "exit-ssh") {
                    problems += "the 'far' outbound does not detour through 'exit-ssh' — it would dial the phone's own loopback instead of the exit's"
                }
                // The far end must be a loopback address on the exit.
                val server = far.optString("server")
                if (!server.startsWith("127.")) {
                    problems += "the 'far' outbound points at '$server', which is not a loopback address on the exit"
                } else if (expectedLoopback != null && server != expectedLoopback) {
                    problems += "the 'far' outbound points at '$server' but this profile was rendered for an endpoint that permits '$expectedLoopback' — the key would authenticate and sshd would then refuse the channel, which looks exactly like a dead exit"
                }
            }
        }

        // 5. DNS actually lands on the resolver.
        val dns = root.optJSONObject("dns") ?: JSONObject()
        val servers = dns.optJSONArray("servers") ?: JSONArray()
        val dnsFinal = dns.optString("final")
        // If several servers share the tag that dns.final names, the last one in the array wins,
        // because the loop keeps overwriting.
        var finalServer: JSONObject? = null
        for (i in 0 until servers.length()) {
            val server = servers.optJSONObject(i) ?: continue
            val tag = server.optString("tag")
            if (tag == dnsFinal) finalServer = server
            // Only servers that carry a server key must detour through far and use type https.
            // Entries without that key, such as local or fakeip servers, are exempt.
            if (server.has("server")) {
                if (server.optString("detour") != "far") {
                    problems += "dns server '$tag' does not detour through 'far' — a resolver outside the tunnel is both a leak and a dead client"
                }
                if (server.optString("type") != "https") {
                    problems += "dns server '$tag' is type '${server.optString("type")}', not https — plain DNS to the exit is refused as RFC1918 and looks like a working tunnel"
                }
            }
        }
        // This covers both an empty servers array and a dns.final that matches no tag.
        if (servers.length() == 0 || finalServer == null) {
            problems += "dns.final names no server that exists — name resolution would have no path"
        }
        // This check and those after it need a final server to have been found, so a missing one
        // produces only the previous problem.
        if (finalServer != null && finalServer.optString("detour") == "far") {
            problems += "dns.final names '$dnsFinal', which detours through 'far' — Android hands the tun's address to the whole device, so that resolves every unrouted name, a bank's included, through the exit"
        }
        if (finalServer != null) {
            // The type must be exactly local; any other type, https or fakeip included, is
            // reported with the type that was read.
            if (finalServer.optString("type") != "local") {
                problems += "dns.final names '$dnsFinal', of type '${finalServer.optString("type")}' — unrouted names must be answered by the phone's own resolver, which is the 'local' type and nothing else"
            }
            if (finalServer.has("server") || finalServer.has("detour")) {
                problems += "dns.final names '$dnsFinal', which carries a server or a detour — the platform resolver takes neither, and a detour to an empty direct outbound is refused by sing-box at startup anyway"
            }
        }
        // Because this flag comes from the caller, a profile that is otherwise clean still fails
        // when the phone reports no local DNS transport.
        if (!localDnsTransport) {
            problems += "the phone installed no local DNS transport — '$dnsFinal' would fall back to reading /etc/resolv.conf, which does not exist on Android, so every unrouted name would fail while the switch stayed green"
        }
        // Every dns rule that declares a domain_suffix must carry the same list.
        val dnsRules = dns.optJSONArray("rules") ?: JSONArray()
        val dnsRuleObjs = (0 until dnsRules.length()).mapNotNull { dnsRules.optJSONObject(it) }
        // Rules are selected by whether the key exists, so a rule whose domain_suffix is not an
        // array still counts and contributes an empty list.
        val suffixRules = dnsRuleObjs.filter { it.has("domain_suffix") }
        val suffixLists = suffixRules.map { rule ->
            val arr = rule.optJSONArray("domain_suffix") ?: JSONArray()
            (0 until arr.length()).map { arr.optString(it) }
        }
        // Each list is compared as a set against the first, so order and repeats do not matter.
        // [a, b, a] equals [b, a], but [a] compared with [a, b] is reported.
        if (suffixLists.isEmpty()) {
            problems += "no dns rule declares a domain_suffix — nothing would be routed at all"
        } else if (suffixLists.any { it.toSet() != suffixLists[0].toSet() }) {
            problems += "the dns rules do not carry the same domain_suffix list — a suffix in one and not another either resolves outside the tunnel or resolves to an address nothing carries"
        }
        // Only presence is tested, so any value under strategy is reported.
        if (dns.has("strategy")) {
            problems += "dns.strategy is set to '${dns.optString("strategy")}' — at the top level that answers every AAAA on the whole device NOERROR-empty before any transport runs, including for names this product does not route"
        }
        val resolver = route.optJSONObject("default_domain_resolver")
        // A missing resolver is reported here, and the server lookup below is skipped. A resolver
        // whose strategy is absent reads as empty and is reported as not ipv4_only.
        if (resolver == null) {
            problems += "route.default_domain_resolver is missing — the exit's own address would be resolved through dns.final, and if the parameter set ever names a host rather than a literal that is the tunnel resolving the tunnel it is building"
        } else if (resolver.optString("strategy") != "ipv4_only") {
            problems += "route.default_domain_resolver.strategy is '${resolver.optString("strategy")}', not ipv4_only — the exit is v4-only and a v6 answer would reach a v4 path"
        }
        if (resolver != null) {
            val resolverServer = resolver.optString("server")
            val serverObjs = (0 until servers.length()).mapNotNull { servers.optJSONObject(it) }
            // The first server with a matching tag is used, unlike the dns.final loop above, which
            // keeps the last.
            val target = serverObjs.firstOrNull { it.optString("tag") == resolverServer }
            if (target == null) {
                problems += "route.default_domain_resolver names '$resolverServer', which is not a dns server that exists"
            } else if (target.optString("detour") == "far") {
                problems += "route.default_domain_resolver names '$resolverServer', which detours through 'far' — the exit's own address would be resolved through the tunnel being built, which reads as an unreachable server"
            }
        }

        // 5a. The log. sing-box names the destination of every connection it dials at debug and
        //     trace, and a log file on disk outlives the session.
        root.optJSONObject("log")?.let { log ->
            val level = log.optString("level")
            // Only these two levels are refused. A missing log object skips the whole block.
            if (level == "debug" || level == "trace") {
                problems += "log.level is '$level' — sing-box names the destination of every connection it dials at that level, and this product does not keep traffic logs"
            }
            // Any non-blank output path is refused, whatever the level.
            if (log.optString("output").isNotBlank()) {
                problems += "log.output writes sing-box's log to '${log.optString("output")}' — a log on disk outlives the session, the account and the deletion that was supposed to remove it"
            }
        }

        // 5b. route_address: it must carry the fake-IP range, every entry must parse as a prefix,
        //     and none may be wide enough to make a full tunnel.
        for (tun in tunInbounds) {
            val arr = tun.optJSONArray("route_address")
            // A tun inbound with no route_address gets one problem and skips its remaining route
            // checks through continue. The other tun inbounds are still checked.
            if (arr == null || arr.length() == 0) {
                problems += "the tun inbound has no route_address — selection is route_address since apps mode was removed, so this carries nothing, and defaulting it to a full route would carry everything"
                continue
            }
            val routes = (0 until arr.length()).map { arr.optString(it).trim() }
            if (FAKEIP_ROUTE !in routes) {
                problems += "route_address does not contain $FAKEIP_ROUTE — the fake addresses the resolver hands out would not be routed anywhere, so every routed domain would leave by the ordinary interface toward an address that routes nowhere while the switch stayed green"
            }
            for (r in routes) {
                val p = parsePrefix(r)
                if (p == null) {
                    problems += "the tun inbound routes '$r', which is not an address prefix — sing-box would refuse it, and a checker that guesses at what was meant is a checker that can be argued into agreeing"
                } else if (if (p.v4) p.bits < 15 else p.bits < 32) {
                    problems += "the tun inbound routes $r — that is a full tunnel, which this product does not have and which breaks the apps it exists to keep working"
                }
            }
            // Claiming IPv6 prefixes needs a route rule that refuses IPv6.
            val claimsV6 = routes.any { parsePrefix(it)?.v4 == false }
            // Any rule with ip_version 6 and action reject satisfies this, whatever else it
            // matches and wherever it sits.
            val refusesV6 = (0 until rules.length()).any { i ->
                rules.optJSONObject(i)?.let {
                    it.optInt("ip_version", 0) == 6 && it.optString("action") == "reject"
                } == true
            }
            if (claimsV6 && !refusesV6) {
                problems += "route_address claims IPv6 prefixes but no route rule refuses IPv6 — that would carry v6 to the exit, which has no vetted v6 egress address to send it from (docs/ops/ip-hygiene.md)"
            }
        }

        // 5b1. The vantage has to be inside the tunnel before the check ever sees it.
        if (vantage != null && tunInbounds.none { tun ->
                val arr = tun.optJSONArray("route_address") ?: JSONArray()
                (0 until arr.length()).any { arr.optString(it).trim() == "$vantage/32" }
            }
        ) {
            // The vantage must appear exactly as vantage/32 after trimming, and one tun inbound
            // carrying it is enough. A wider prefix that contains the address, such as a /24, does
            // not satisfy this.
            problems += "the parameter set names a vantage address and route_address does not carry $vantage/32 — the check would go direct, report the carrier's address and paint the switch red over a working tunnel"
        }

        // 5c. Fake-IP has to be configured AND used.
        val fakeip = (0 until servers.length()).mapNotNull { servers.optJSONObject(it) }
            .firstOrNull { it.optString("type") == "fakeip" }
        // Only the first fakeip server is considered, and the check below looks for its tag alone.
        if (fakeip == null) {
            problems += "no fakeip dns server — routed domains would resolve to their real addresses, which are not in route_address, so nothing would be routed"
        } else {
            val fakeTag = fakeip.optString("tag")
            // A rule counts only if it names the fakeip server's tag and also carries a non-empty
            // domain_suffix array. A rule that names the server with no suffixes does not count.
            val routed = dnsRuleObjs.any {
                it.optString("server") == fakeTag &&
                    (it.optJSONArray("domain_suffix")?.length() ?: 0) > 0
            }
            if (!routed) {
                problems += "no dns rule sends any domain to '$fakeTag' — the fake-IP server is configured and unused, so nothing resolves into the routed range"
            }
        }

        // 5d. Nothing removed us from the tunnel, and the exclusions are exactly the build's
        //     compat set.
        for (tun in tunInbounds) {
            if (tun.has("include_package")) {
                problems += "the tun inbound sets include_package — that is apps mode, which was removed on 2026-08-20: it needs QUERY_ALL_PACKAGES, an empty list means everything rather than nothing, and it breaks every app that reaches a routed domain without being named"
            }
            val excluded = tun.optJSONArray("exclude_package") ?: JSONArray()
            val names = (0 until excluded.length()).map { excluded.optString(it).trim() }
            // Matching is on the fixed prefix, so any package under that namespace is reported,
            // not only this exact app.
            val foreign = names.filter { it.startsWith(OUR_PACKAGE_PREFIX) }
            if (foreign.isNotEmpty()) {
                problems += "the tun inbound excludes ${foreign.joinToString()} — excluding ourselves puts the vantage check outside the tunnel, where it measures the ordinary connection and reports it as the tunnel's"
            }
            // The trimmed names are compared as a set, so order and duplicates are ignored, but a
            // missing or extra package is reported. The message prints both sides sorted.
            val compat = ProfileTemplate.COMPAT_EXCLUDED
            if (names.toSet() != compat) {
                problems += "the tun inbound excludes ${names.sorted()} where the build declares ${compat.sorted()} — an app that refuses to run inside a VPN's uid range would refuse again, on a tunnel that otherwise looks perfect"
            }
        }

        // 6. The fake-IP mappings have to persist across reloads.
        val cacheFile = root.optJSONObject("experimental")?.optJSONObject("cache_file")
        // An absent experimental or cache_file object and a store_fakeip left false are reported
        // as the same problem.
        if (cacheFile == null || !cacheFile.optBoolean("store_fakeip", false)) {
            problems += "experimental.cache_file.store_fakeip is not on — the fake-IP mappings would live in memory, and one lost across a reload sends a raw 198.18.x.x address to the exit, which cannot route it"
        }

        // The list comes back empty only if every section above passed.
        return problems
    }

    // ---- prefix check ----------------------------------------------------------------------

    /** The fake-IP range; route_address must carry it. */
    private const val FAKEIP_ROUTE = "198.18.0.0/15"

    /** A parsed address prefix: its family and its length in bits. */
    private data class Prefix(val v4: Boolean, val bits: Int)

    /**
     * Strict parse of an address prefix; anything that is not plainly an IPv4 or IPv6 prefix
     * yields null.
     */
    private fun parsePrefix(raw: String): Prefix? {
        val slash = raw.lastIndexOf('/')
        if (slash <= 0 || slash == raw.length - 1) return null
        /**
         * toIntOrNull accepts a leading sign, so '+8' parses, and '-1' is caught on the next line.
         */
        val bits = raw.substring(slash + 1).toIntOrNull() ?: return null
        if (bits < 0) return null
        val host = raw.substring(0, slash)

        /**
         * Any colon marks the host as IPv6, which then allows a length from 0 to 128.
         */
        if (host.contains(':')) {
            if (bits > 128) return null
            // IPv6 is checked by its characters only, not its structure.
            if (!host.all { it == ':' || it.isDigit() || it in 'a'..'f' || it in 'A'..'F' }) return null
            return Prefix(false, bits)
        }
        if (bits > 32) return null
        val octets = host.split('.')
        if (octets.size != 4) return null
        for (o in octets) {
            if (o.isEmpty() || o.length > 3 || !o.all { it.isDigit() }) return null
            if (o.toInt() > 255) return null
        }
        return Prefix(true, bits)
    }

    // ---- walkers ---------------------------------------------------------------------------

    private fun findTypeDirect(node: Any?, path: String): List<String> = when (node) {
        is JSONObject -> {
            // Only an object's own type field is tested. Its path is listed before its
            // descendants, which follow in the order keys() yields.
            val here = if (node.optString("type") == "direct") listOf(path) else emptyList()
            val children = node.keys().asSequence().flatMap {
                // Each key extends the path with a dot and each array index with brackets, for
                // example $.outbounds[0]. Values that are not containers end the recursion with no
                // result.
                findTypeDirect(node.opt(it), "$path.$it")
            }.toList()
            here + children
        }
        is JSONArray -> (0 until node.length()).flatMap { findTypeDirect(node.opt(it), "$path[$it]") }
        else -> emptyList()
    }

    /**
     * Entries that are not objects are skipped and the first match wins, so later duplicates are
     * never seen by any caller.
     */
    private fun byType(arr: JSONArray, type: String): JSONObject? =
        (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }.firstOrNull { it.optString("type") == type }

    /**
     * This is the same first-match scan as byType, keyed on tag instead of type.
     */
    private fun byTag(arr: JSONArray, tag: String): JSONObject? =
        (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }.firstOrNull { it.optString("tag") == tag }

    /**
     * A null array gives an empty string; otherwise the lines are joined with newlines in array
     * order, with no trailing newline.
     */
    private fun joinLines(lines: JSONArray?): String =
        if (lines == null) "" else (0 until lines.length()).joinToString("\n") { lines.optString(it) }
}

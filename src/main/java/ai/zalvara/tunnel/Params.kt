package ai.zalvara.tunnel

import ai.zalvara.tunnel.Endpoint as Server
import java.net.URI
import org.json.JSONArray
import org.json.JSONObject

/**
 * The parameter set a device assembles from the server's assignment: the install's
 * identity, its loopback, the endpoints it may use and what else the server offers.
 */
data class Params(
    val installId: String,
    @JvmField val fingerprint: String,
    val sshClientVersion: String,
    val loopback: String,
    val endpointId: String,
    /** Every endpoint offered, in the server's order. */
    @JvmField val endpoints: List<Server>,
    /** The vantage address and port, or null when the server sent none. */
    @JvmField val vantage: Vantage?,
    val expiresAt: Long,
    val plusUntil: Long,
    val fetchedAt: Long,
    /** Whether the developer panel shows at all. null = the server said nothing, and it shows. */
    @JvmField val debugPanel: Boolean? = null,
    /** Something newer to download. null when there is nothing to offer. */
    @JvmField val update: Update? = null,
    val inviteUrl: String? = null,
    /** Invite links for the site, Play and Apple, or null when not all three are valid. */
    val inviteLinks: InviteLinks? = null,
    /** This install's referral code, or null when the server sent none. */
    @JvmField val referralCode: String? = null,
    /** The uuid a TUIC session authenticates as. */
    val tuicUuid: String? = null,
    /** The server's other sections ([EXTRA_KEYS]), kept as sent: read by the members below. */
    val extras: String = "{}",
) {
    private val extra = JSONObject(extras)

    /** The active route profile's id, or null when the server named none. */
    @JvmField val profile: String? = extra.text("profile")

    /** The per-line failover policy (`lineConfig`). */
    @JvmField val policy: Policy? = extra.optJSONObject("lineConfig")?.let(LineConfig::parseLineConfig)

    @JvmField val speedPolicy: SpeedPolicy? = extra.optJSONObject("speedPolicy")?.let(::speedPolicyOf)

    /** When and how to ask for a rating. */
    @JvmField val rating: Rating? = extra.optJSONObject("rating")?.let {
        Rating(it.optBoolean("ask"), it.text("reviewUrl"), it.number("snoozeDays")?.toInt(), it.optLong("cycle"))
    }

    @JvmField val domain: String? = extra.text("domain")

    /** Config-node addresses: the cfgnode.com dns rule and their /32 routes. */
    val configNodeIps: List<String> = strings(extra.optJSONArray("configNodeIps"))

    /** Extra services whose domains are routed beside the catalogue's. */
    val customRules: List<ExtraServiceInfo> = extra.optJSONArray("customRules")?.let { array ->
        (0 until array.length()).mapNotNull(array::optJSONObject).map {
            ExtraServiceInfo(it.optString("id"), it.optString("name"), ArrayList(strings(it.optJSONArray("domains"))))
        }
    } ?: emptyList()

    val region: String? = extra.text("region")

    /** The region asked for that has no exit now, or null. */
    val unavailableRegion: String? = extra.text("unavailableRegion")

    val speedTestUrl: String? = extra.text("speedTestUrl")

    val operatorUrl: String? = extra.text("operatorUrl")

    val pairingUrl: String? = extra.text("pairingUrl")

    val pairingKey: String? = extra.text("pairingKey")

    /** "manual" when the user picks the exit; then [manualHost] is it. */
    val selectionMode: String? = extra.text("selectionMode")

    val manualHost: String? = extra.text("manualHost")

    val pathTimings: PathTimings? = extra.optJSONObject("pathTimings")?.let {
        PathTimings(it.number("memoryTtlSec")?.toLong(), it.number("benchSec")?.toLong())
    }

    /** Routing mode for the circle: "all" or the listed services. */
    val circleScope: String? = extra.text("circleScope")

    val roadPrefs: RoadPrefs? = extra.optJSONObject("roadPrefs")?.let {
        RoadPrefs(it.optJSONArray("order")?.let(::strings), it.optJSONArray("cellularOrder")?.let(::strings))
    }

    /** The exit (host, road) the user pinned, or null. */
    val pinned: Pin? = extra.optJSONObject("pinned")?.let { Pin(it.text("host"), it.text("road"), it.number("at")?.toLong()) }

    /** Whether rates may be sent; null = the server said nothing. */
    val ratesAllowed: Boolean? = if (extra.isNull("ratesAllowed")) null else extra.optBoolean("ratesAllowed")

    /** Whether the circle (advanced routing) is offered at all; absent counts as false. */
    fun circleEnabled(): Boolean = extra.optBoolean("circleEnabled", false)

    /**
     * Only an explicit false from the server hides the panel.
     */
    val showsDebugPanel: Boolean get() = debugPanel ?: true

    /**
     * Both values are epoch seconds. An absent plusUntil is stored as 0, so hasDays is false for
     * any real clock.
     */
    @JvmOverloads
    fun hasDays(now: Long = System.currentTimeMillis() / 1000): Boolean =
        plusUntil > now

    /** Whole days of Plus remaining, rounded up, or null when there are none. */
    @JvmOverloads
    fun daysLeft(now: Long = System.currentTimeMillis() / 1000): Int? {
        // A plusUntil equal to now already counts as expired, matching hasDays.
        if (plusUntil <= now) {
            return null
        }

        // Any partial day counts as a whole one. For example, 90,000 s left gives 90000/86400 ≈
        // 1.04, which rounds to 2. One second left gives 1.
        return maxOf(1, kotlin.math.ceil((plusUntil - now) / 86_400.0).toInt())
    }

    /** True only when the offered build number is strictly higher than [ownVersionCode]. */
    fun updateAvailable(ownVersionCode: Int): Boolean =
        update?.buildNumber?.toLongOrNull()?.let { it > ownVersionCode } ?: false

    /** The endpoint the device connects to, or the first one when assignment missed it. */
    fun primaryEndpoint(): Server =
        endpoints.firstOrNull { it.endpointId == endpointId } ?: endpoints.first()

    /** [primaryEndpoint] in the shape this file's [Endpoint] has. */
    fun endpoint(): Endpoint = primaryEndpoint().let {
        Endpoint(it.endpointId, it.host, it.port, it.hostKey, it.region, it.transport, it.awgPort, it.awgServerPub, it.awgAddress, it.tuicPort, it.tuicPin, it.tuicSni, it.tuicPassword)
    }

    /** The endpoints a profile can be built for: none of their transport's fields is missing. */
    fun usableServers(): List<Server> = endpoints.filter { ProfileBuilder.checkRequiredFields(it, tuicUuid) == null }

    /**
     * The loopback a forward to [endpoint] lands on: this install's own address
     * for the endpoint it was assigned, and [FALLBACK_LOOPBACK] for every other one.
     */
    fun loopbackFor(endpoint: Endpoint): String =
        if (endpoint.id == endpointId) loopback else FALLBACK_LOOPBACK

    /** [loopbackFor] over an endpoint of [endpoints]. */
    fun loopbackFor(endpoint: Server): String =
        if (endpoint.endpointId == endpointId) loopback else FALLBACK_LOOPBACK

    /** Something newer to download. */
    data class Update(
        val buildNumber: String,
        val versionName: String,
        val notes: String?,
        val url: String?,
        /** Ordered download URLs; may be empty, in which case [downloadUrls] falls back to [url]. */
        val urls: List<String> = emptyList(),
    ) {
        /** [urls] followed by [url], without duplicates. */
        val downloadUrls: List<String> get() = (urls + listOfNotNull(url)).distinct()
    }

    /**
     * Invite landing links for the site, Play and Apple. All validated https.
     */
    data class InviteLinks(
        val site: String,
        val play: String,
        val apple: String,
    )

    /**
     * After parse(), transport is one of ssh, awg or tuic. The awg fields are set only for awg and
     * the tuic fields only for tuic.
     */
    data class Endpoint(
        val id: String,
        val host: String,
        val port: Int,
        val hostKey: String,
        val region: String,
        val transport: String = "ssh",
        val awgPort: Int? = null,
        val awgServerPub: String? = null,
        val awgAddress: String? = null,
        val tuicPort: Int? = null,
        val tuicPin: String? = null,
        val tuicSni: String? = null,
        val tuicPassword: String? = null,
    ) {
        val isAwg: Boolean get() = transport == "awg"

        val isTuic: Boolean get() = transport == "tuic"

        /** This endpoint as plain SSH, with its awg and tuic fields dropped. */
        fun overSSH(): Endpoint = copy(
            transport = "ssh",
            awgPort = null,
            awgServerPub = null,
            awgAddress = null,
            tuicPort = null,
            tuicPin = null,
            tuicSni = null,
            tuicPassword = null,
        )
    }

    /**
     * parse() only builds this with a validated IPv4 address and a port in 1..65535, so route is a
     * valid /32.
     */
    data class Vantage(
        @JvmField val address: String,
        @JvmField val port: Int,
    ) {
        /** This vantage's address as a single-host route. */
        val route: String get() = "$address/32"
    }

    /** How long path memory lasts and how long a failed path stays benched, in seconds. */
    data class PathTimings(val memoryTtlSec: Long?, val benchSec: Long?)

    /** The road order to try, and the one that replaces it on cellular. */
    data class RoadPrefs(val order: List<String>?, val cellularOrder: List<String>?)

    companion object {
        /**
         * The guided test's stage two: [transport] on each of [hosts] but [rootHost], whose
         * roads stage one raced, in the given order and within what [session]'s candidate budget
         * leaves after the [spent] stage-one candidates. No transport gives no plan.
         */
        @JvmStatic
        fun plan(transport: String?, hosts: List<String>, rootHost: String, session: TunnelSession, spent: Int): List<TransportCandidate> {
            if (transport == null) return emptyList()
            return hosts.filter { it != rootHost }.map { TransportCandidate(it, transport) }
                .take((session.budget.maxCandidates - spent).coerceAtLeast(0))
        }

        /** The sections [parse] keeps in [extras], under these keys. */
        private val EXTRA_KEYS = listOf(
            "profile", "lineConfig", "speedPolicy", "rating", "domain", "configNodeIps", "customRules",
            "region", "unavailableRegion", "speedTestUrl", "operatorUrl", "pairingUrl", "pairingKey",
            "selectionMode", "manualHost", "pathTimings", "circleEnabled", "circleScope", "roadPrefs",
            "pinned", "ratesAllowed",
        )

        /** The text under [key]; null when absent, JSON null or blank. */
        private fun JSONObject.text(key: String): String? = if (isNull(key)) null else optString(key).ifBlank { null }

        /** The number under [key]; null when absent, JSON null or not a number. */
        private fun JSONObject.number(key: String): Double? = if (isNull(key)) null else optDouble(key).takeIf { !it.isNaN() }

        private fun JSONObject.flag(key: String): Boolean? = if (isNull(key)) null else optBoolean(key)

        private fun strings(array: JSONArray?): List<String> =
            if (array == null) emptyList() else (0 until array.length()).map(array::optString)

        private fun speedPolicyOf(o: JSONObject): SpeedPolicy = SpeedPolicy(
            o.number("floorKbps"), o.number("relativeFraction"), o.number("windowSeconds"),
            o.number("probeIntervalSeconds"), o.number("probeBytes")?.toInt(), o.number("raceWindowSeconds"),
            o.number("raceCeilingBytes")?.toInt(), o.number("raceMaxCandidates")?.toInt(),
            o.number("raceTotalSeconds")?.toLong(), o.number("memoryExpirySeconds")?.toLong(),
            o.number("rejectSeconds")?.toLong(), o.flag("autoMove"), o.flag("roadPass"), o.flag("lossWithhold"),
            o.number("lossWithholdPct"), o.number("hy2Fraction"), o.number("hy2FloorDownMbps"),
            o.number("hy2MaxDownMbps"), o.number("hy2UpOfDown"), o.number("hy2MinUpMbps"),
            o.number("hy2MaxUpMbps"), o.number("margin"),
        )

        /**
         * Colons and brackets let IPv6 literals through. An empty string fails, because at least
         * one character is required.
         */
        private val HOST = Regex("""^[A-Za-z0-9._:\[\]-]{1,253}$""")
        private val LOOPBACK = Regex("""^127\.\d{1,3}\.\d{1,3}\.\d{1,3}$""")
        /**
         * 43 base64 characters plus one "=" pad is the 44-character encoding of 32 bytes.
         */
        private val AWG_KEY = Regex("""^[A-Za-z0-9+/]{43}=$""")
        private val SPKI_PIN = Regex("""^[A-Za-z0-9+/]{43}=$""")
        private val TUIC_PASSWORD = Regex("""^[A-Za-z0-9+/=]{16,128}$""")
        /**
         * At most 18 digits always fits in a Long, so toLongOrNull in updateAvailable never fails
         * on a parsed value.
         */
        private val UPDATE_BUILD = Regex("""^[0-9]{1,18}$""")

        /** Hosts this client will ever accept an APK URL from. */
        private val APK_HOSTS = listOf(
            "mirror-a.example", "mirror-b.example", "mirror-c.example", "downloads.example",
        )

        /** A BunnyCDN pull-zone hostname, accepted alongside [APK_HOSTS]. */
        private val APK_HOST_SUFFIX = Regex("""^[a-z0-9-]+\.b-cdn\.net$""")

        /** True only when [url] is https with no userinfo, on port 443 or none written,
         *  and on one of [APK_HOSTS] or a host matching [APK_HOST_SUFFIX]. */
        fun isAllowedApkUrl(url: String): Boolean {
            // Any parse failure of the text counts as not allowed.
            val uri = try { URI(url) } catch (_: Throwable) { return false }
            if (uri.scheme?.lowercase() != "https") return false
            if (uri.userInfo != null) return false
            // URI.port is -1 when no port is written.
            if (uri.port != -1 && uri.port != 443) return false
            // The host is null when the authority cannot be read as a server. It is lowercased
            // because APK_HOSTS and the suffix pattern are lowercase.
            val host = uri.host?.lowercase() ?: return false
            // The suffix pattern allows exactly one label before .b-cdn.net.
            return host in APK_HOSTS || APK_HOST_SUFFIX.matches(host)
        }

        const val FALLBACK_LOOPBACK = "127.0.0.1"

        /** Longest host name [HOST] accepts. */
        private const val MAX_HOST = 253

        /** A bare IPv4 literal. */
        private val IPV4 =
            Regex("""^(?:(?:25[0-5]|2[0-4]\d|1\d\d|[1-9]?\d)\.){3}(?:25[0-5]|2[0-4]\d|1\d\d|[1-9]?\d)$""")

        /**
         * Throws IllegalArgumentException for any field that fails its check. Malformed JSON, or
         * an endpoints entry that is not an object, surfaces as JSONException instead.
         */
        fun parse(payload: String, fetchedAt: Long): Params {
            val branch = JSONObject(payload)
            val assignment = branch.optJSONObject("assignment")
                ?: throw IllegalArgumentException("parameter set: no assignment")
            // optString yields "" for an absent key and the text "null" for a JSON null. Both are
            // treated as no loopback.
            val loopback = assignment.optString("loopback").ifBlank { null }?.takeIf { it != "null" }
                ?: throw IllegalArgumentException(
                    "parameter set: no loopback address — this install has no egress assignment, " +
                        "so its key would authenticate and then be refused the forward",
                )
            if (!LOOPBACK.matches(loopback)) {
                throw IllegalArgumentException("parameter set: loopback '$loopback' is not a 127.x address")
            }
            // Same absent/null handling as loopback. A missing uuid is only fatal once a tuic
            // endpoint is present.
            val tuicUuid = branch.optString("tuicUuid").ifBlank { null }?.takeIf { it != "null" }

            val endpoints = branch.optJSONArray("endpoints")
                ?: throw IllegalArgumentException("parameter set: no endpoints")
            val parsedEndpoints = (0 until endpoints.length()).map { index ->
                val node = endpoints.getJSONObject(index)
                val host = node.optString("host")
                // A missing or non-numeric port becomes -1 and so fails the range check below.
                val port = node.optInt("port", -1)
                val hostKey = node.optString("hostKey")
                if (!HOST.matches(host)) {
                    throw IllegalArgumentException("parameter set: endpoint host '$host' is not usable")
                }
                if (port !in 1..65535) {
                    throw IllegalArgumentException("parameter set: endpoint port $port is out of range")
                }
                // The trailing space is required, so a bare "ssh-ed25519" with no key text is
                // refused.
                if (!hostKey.startsWith("ssh-ed25519 ")) {
                    throw IllegalArgumentException("parameter set: endpoint host key is not ssh-ed25519")
                }
                // An absent key and an empty string both mean ssh.
                val transport = node.optString("transport", "ssh").ifBlank { "ssh" }
                if (transport != "ssh" && transport != "awg" && transport != "tuic") {
                    throw IllegalArgumentException(
                        "parameter set: endpoint transport '$transport' is not one this build carries",
                    )
                }
                // These fields stay null unless the transport is awg. Any awg fields sent for
                // other transports are ignored.
                var awgPort: Int? = null
                var awgServerPub: String? = null
                var awgAddress: String? = null
                if (transport == "awg") {
                    awgPort = node.optInt("awgPort", -1)
                    if (awgPort !in 1..65535) {
                        throw IllegalArgumentException("parameter set: awg endpoint port $awgPort is out of range")
                    }
                    awgServerPub = node.optString("awgServerPub")
                    if (!AWG_KEY.matches(awgServerPub)) {
                        throw IllegalArgumentException("parameter set: awgServerPub is not a 44-char base64 key")
                    }
                    awgAddress = node.optString("awgAddress")
                    if (!IPV4.matches(awgAddress)) {
                        throw IllegalArgumentException("parameter set: awgAddress '$awgAddress' is not an IPv4 literal")
                    }
                }
                // These fields stay null unless the transport is tuic.
                var tuicPort: Int? = null
                var tuicPin: String? = null
                var tuicSni: String? = null
                var tuicPassword: String? = null
                if (transport == "tuic") {
                    tuicPort = node.optInt("tuicPort", -1)
                    if (tuicPort !in 1..65535) {
                        throw IllegalArgumentException("parameter set: tuic port $tuicPort is out of range")
                    }
                    tuicPin = node.optString("tuicPin")
                    if (!SPKI_PIN.matches(tuicPin)) {
                        throw IllegalArgumentException("parameter set: tuicPin is not a 44-char base64 sha256")
                    }
                    tuicSni = node.optString("tuicSni")
                    if (!HOST.matches(tuicSni)) {
                        throw IllegalArgumentException("parameter set: tuicSni '$tuicSni' is not usable")
                    }
                    tuicPassword = node.optString("tuicPassword")
                    if (!TUIC_PASSWORD.matches(tuicPassword)) {
                        throw IllegalArgumentException("parameter set: tuicPassword is missing or malformed")
                    }
                }
                // id and region are not checked and may be empty. endpoint() then falls back to
                // the first entry. No roads, hy2 or reality fields are read.
                Server(
                    node.optString("id"), host, port, hostKey, node.optString("region"), transport, emptyList(),
                    awgPort, awgServerPub, awgAddress, tuicPort, tuicPin, tuicSni, tuicPassword,
                    null, null, null, null, null, null, null, null, null, null, null, false, null, false,
                )
            }
            // After this check endpoints is never empty, so first() in endpoint() cannot throw.
            if (parsedEndpoints.isEmpty()) {
                throw IllegalArgumentException("parameter set: the endpoint list is empty")
            }
            // Runs after every endpoint is parsed, because a tuic entry may appear anywhere in the
            // list.
            if (parsedEndpoints.any { it.isTuic() } && tuicUuid == null) {
                // A tuic endpoint cannot be used without a uuid to authenticate as.
                throw IllegalArgumentException(
                    "parameter set: a tuic endpoint was offered with no tuicUuid to authenticate as",
                )
            }

            val installId = branch.optString("installId")
            if (installId.isBlank()) {
                throw IllegalArgumentException("parameter set: no installId")
            }
            val sshClientVersion = branch.optString("sshClientVersion")
            if (!sshClientVersion.startsWith("SSH-2.0-")) {
                throw IllegalArgumentException("parameter set: sshClientVersion '$sshClientVersion' is not an SSH version string")
            }

            val vantageBranch = branch.optJSONObject("vantage")
            val vantage = vantageBranch?.let {
                val address = it.optString("address")
                // An absent vantage port defaults to 80. An absent vantage object leaves vantage
                // null.
                val port = it.optInt("port", 80)
                if (!IPV4.matches(address)) {
                    throw IllegalArgumentException("parameter set: vantage address '$address' is not a bare IPv4 literal")
                }
                if (port !in 1..65535) {
                    throw IllegalArgumentException("parameter set: vantage port $port is out of range")
                }
                Vantage(address, port)
            }

            // null means "the field was absent", not "absent therefore off".
            val debugPanel = if (branch.isNull("debugPanel")) null else branch.optBoolean("debugPanel", true)

            val updateBranch = branch.optJSONObject("update")
            val update = updateBranch?.let {
                val buildNumber = it.optString("buildNumber")
                if (!UPDATE_BUILD.matches(buildNumber)) {
                    throw IllegalArgumentException("parameter set: update buildNumber '$buildNumber' is not a number")
                }
                // A bad url rejects the whole set, while bad entries in urls are only dropped.
                val url = it.optString("url").ifBlank { null }
                if (url != null && !isAllowedApkUrl(url)) {
                    throw IllegalArgumentException("parameter set: update url '$url' is not on a host we publish from")
                }
                // Only entries that pass isAllowedApkUrl are carried; the rest are dropped quietly.
                val urls = it.optJSONArray("urls")
                    ?.let { array -> (0 until array.length()).map(array::optString) }
                    ?.filter { candidate -> candidate.isNotBlank() && isAllowedApkUrl(candidate) }
                    ?: emptyList()
                Update(
                    buildNumber = buildNumber,
                    versionName = it.optString("versionName"),
                    notes = it.optString("notes").ifBlank { null },
                    url = url,
                    urls = urls,
                )
            }

            // Only the https prefix and the absence of whitespace are checked here. The host is
            // not.
            val inviteUrl = branch.optString("inviteUrl").ifBlank { null }
            if (inviteUrl != null) {
                if (!inviteUrl.startsWith("https://")) {
                    throw IllegalArgumentException("parameter set: inviteUrl '$inviteUrl' is not an https address")
                }
                if (inviteUrl.any { it.isWhitespace() }) {
                    throw IllegalArgumentException("parameter set: inviteUrl must not contain whitespace")
                }
            }

            // All three of site/play/apple must be valid https, otherwise no links are kept.
            val inviteLinks = branch.optJSONObject("inviteLinks")?.let {
                val site = it.optString("site").ifBlank { null }
                val play = it.optString("play").ifBlank { null }
                val apple = it.optString("apple").ifBlank { null }
                fun https(url: String?) = url != null && url.startsWith("https://") && url.none { ch -> ch.isWhitespace() }
                if (site != null && play != null && apple != null && https(site) && https(play) && https(apple)) {
                    InviteLinks(site, play, apple)
                } else {
                    null
                }
            }

            return Params(
                installId = installId,
                fingerprint = branch.optString("fingerprint"),
                sshClientVersion = sshClientVersion,
                loopback = loopback,
                endpointId = assignment.optString("endpointId"),
                endpoints = parsedEndpoints,
                vantage = vantage,
                expiresAt = branch.optLong("expiresAt", 0),
                plusUntil = branch.optLong("plusUntil", 0),
                fetchedAt = fetchedAt,
                debugPanel = debugPanel,
                update = update,
                inviteUrl = inviteUrl,
                inviteLinks = inviteLinks,
                referralCode = branch.optString("referralCode").ifBlank { null },
                tuicUuid = tuicUuid,
                extras = JSONObject().apply { EXTRA_KEYS.forEach { if (!branch.isNull(it)) put(it, branch.get(it)) } }.toString(),
            )
        }

        /** Decode what [toJson] wrote, by rebuilding the wire shape and running it through [parse]. */
        fun fromJson(text: String): Params {
            // The stored shape is flat and the wire shape is not. Rebuilding the wire shape sends
            // stored data through every check in parse() again, so a cached set that no longer
            // passes is rejected.
            val branch = JSONObject(text)
            val wire = JSONObject().apply {
                // getString and getJSONArray throw JSONException when the key is absent. A stored
                // set must therefore carry installId, sshClientVersion, endpoints and loopback.
                put("installId", branch.getString("installId"))
                put("fingerprint", branch.optString("fingerprint"))
                put("sshClientVersion", branch.getString("sshClientVersion"))
                put("expiresAt", branch.optLong("expiresAt", 0))
                put("plusUntil", branch.optLong("plusUntil", 0))
                put("endpoints", branch.getJSONArray("endpoints"))
                branch.optJSONObject("vantage")?.let { put("vantage", it) }
                // isNull is true for an absent key as well as for JSON null. An omitted debugPanel
                // stays omitted and comes back as null, not false.
                if (!branch.isNull("debugPanel")) put("debugPanel", branch.getBoolean("debugPanel"))
                if (!branch.isNull("update")) put("update", branch.getJSONObject("update"))
                if (!branch.isNull("inviteUrl")) put("inviteUrl", branch.getString("inviteUrl"))
                if (!branch.isNull("inviteLinks")) put("inviteLinks", branch.getJSONObject("inviteLinks"))
                if (!branch.isNull("referralCode")) put("referralCode", branch.getString("referralCode"))
                if (!branch.isNull("tuicUuid")) put("tuicUuid", branch.getString("tuicUuid"))
                EXTRA_KEYS.forEach { if (!branch.isNull(it)) put(it, branch.get(it)) }
                put(
                    "assignment",
                    JSONObject().apply {
                        // toJson writes loopback and endpointId at the top level. parse() reads
                        // them only from "assignment", so they are moved back under it.
                        put("loopback", branch.getString("loopback"))
                        put("endpointId", branch.optString("endpointId"))
                    },
                )
            }
            // parse() takes fetchedAt as an argument, not from the payload, so the stored value is
            // handed over here. An absent value becomes 0.
            return parse(wire.toString(), branch.optLong("fetchedAt", 0))
        }
    }

    /**
     * Writes the flat shape that only fromJson reads, not the wire shape parse() expects.
     */
    fun toJson(): String =
        JSONObject().apply {
            put("installId", installId)
            put("fingerprint", fingerprint)
            put("sshClientVersion", sshClientVersion)
            put("loopback", loopback)
            put("endpointId", endpointId)
            vantage?.let { put("vantage", JSONObject().put("address", it.address).put("port", it.port)) }
            // Omitted when null, so a round trip keeps "server said nothing" distinct from false.
            debugPanel?.let { put("debugPanel", it) }
            update?.let {
                put(
                    "update",
                    JSONObject().apply {
                        put("buildNumber", it.buildNumber)
                        put("versionName", it.versionName)
                        it.notes?.let { notes -> put("notes", notes) }
                        it.url?.let { url -> put("url", url) }
                        // Omitted when empty. parse() turns a missing array back into an empty
                        // list.
                        if (it.urls.isNotEmpty()) put("urls", JSONArray(it.urls))
                    },
                )
            }
            inviteUrl?.let { put("inviteUrl", it) }
            inviteLinks?.let {
                put(
                    "inviteLinks",
                    JSONObject().apply {
                        put("site", it.site)
                        put("play", it.play)
                        put("apple", it.apple)
                    },
                )
            }
            referralCode?.let { put("referralCode", it) }
            tuicUuid?.let { put("tuicUuid", it) }
            extra.keys().forEach { put(it, extra.get(it)) }
            put("expiresAt", expiresAt)
            put("plusUntil", plusUntil)
            // Stored here because the wire shape has no fetchedAt. fromJson passes it to parse()
            // separately.
            put("fetchedAt", fetchedAt)
            put(
                "endpoints",
                JSONArray().apply {
                    endpoints.forEach { endpoint ->
                        put(
                            JSONObject().apply {
                                put("id", endpoint.endpointId)
                                put("host", endpoint.host)
                                put("port", endpoint.port)
                                put("hostKey", endpoint.hostKey)
                                put("region", endpoint.region)
                                // ssh is omitted because parse() defaults a missing transport to
                                // ssh.
                                if (endpoint.transport != "ssh") {
                                    put("transport", endpoint.transport)
                                }
                                // Only present for the matching transport, so parse() reads back
                                // exactly what was written.
                                endpoint.awgPort?.let { put("awgPort", it) }
                                endpoint.awgServerPub?.let { put("awgServerPub", it) }
                                endpoint.awgAddress?.let { put("awgAddress", it) }
                                endpoint.tuicPort?.let { put("tuicPort", it) }
                                endpoint.tuicPin?.let { put("tuicPin", it) }
                                endpoint.tuicSni?.let { put("tuicSni", it) }
                                endpoint.tuicPassword?.let { put("tuicPassword", it) }
                            },
                        )
                    }
                },
            )
        }.toString()
}

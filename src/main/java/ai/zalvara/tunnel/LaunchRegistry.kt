/*
 * Keeps the tunnel's state in the "tunnel" shared preferences and turns the stored keys back into
 * answers: run flags, link reports, relink budget, start phases, path choice and per-network path
 * memory, ladder positions, guided setup progress and a queue of rate samples and events. Readers
 * layer on each other, so tunnelPhase, linkHealth and the vantage check feed statusOf, and
 * choosePath combines candidatePaths, loadPathMemory and the ladder target before handing off to
 * RouteTable. Times are mixed: relink, start phase, run start and measuring use elapsedRealtime
 * milliseconds, while link reports, ladder steps and snapshots use wall-clock seconds. DeviceKeys
 * derives an ed25519 identity from a seed kept in an encrypted store and caches it in a volatile
 * field. RatesQueue serializes its queue edits on one monitor, and flush sends the oldest batch
 * and lets settleAck decide whether to drop it.
 */
@file:OptIn(ExperimentalEncodingApi::class)
@file:JvmName("LaunchRegistry")

package ai.zalvara.tunnel

import android.app.Activity
import android.app.ActivityManager
import android.content.ComponentName
import android.content.Context
import android.content.ContextWrapper
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.os.Build
import android.os.SystemClock
import android.service.quicksettings.TileService
import android.system.Os
import android.system.OsConstants
import android.system.StructPollfd
import android.util.Log
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.io.FileDescriptor
import java.net.Inet4Address
import java.security.MessageDigest
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlin.coroutines.coroutineContext
import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.withTimeout
import org.json.JSONArray
import org.json.JSONObject

/**
 * Set by DeviceKeys.identity and cleared by wipe; both run under the DeviceKeys lock, and volatile
 * makes a cleared value visible to other threads at once.
 */
@Volatile private var deviceKeyCache: Identity? = null

/**
 * The opened encrypted store reused by identityPrefs; wipe nulls it, so that after the file is
 * deleted the next call opens a new one instead of a handle to the deleted file.
 */
@Volatile private var identityStore: SharedPreferences? = null

@Volatile var pendingText: String? = null

/**
 * Cap that trimQueue applies to the event queue, dropping from the front, so 125 queued events
 * become the newest 120.
 */
private val RATES_EVENT_LIMIT = 120

/**
 * Consecutive acknowledgements with wrong counts that settleAck tolerates before dropping the
 * batch anyway; the running count lives under "speed.rateQueue.mismatches".
 */
private const val RATES_MISMATCH_LIMIT = 3

/**
 * Trailing slashes are trimmed in flush before a client is built from this value.
 */
private val RATES_BASE_URL = BuildConfig.CONTROL_PLANE_BASE_URL

/** Pinned public key of the rates endpoint. */
private val RATES_PIN = BuildConfig.CONTROL_PLANE_PUBLIC_KEY

/**
 * Guards the read-then-remove of "crash.note" so two concurrent snapshots cannot both take and
 * report the same note.
 */
private val crashNoteLock = Any()

/**
 * Asks the system to rebind the quick settings tile so it re-reads state, then refreshes the
 * status view; each call is wrapped so a failure in one does not stop the other or reach the
 * caller.
 */
fun refreshSurfaces(context: Context) {
    for (tile in listOf(TunnelTileService::class.java)) {
        runCatching { TileService.requestListeningState(context, ComponentName(context, tile)) }
    }
    runCatching { TunnelHelpers.refreshStatus(context) }
}

/**
 * Without path timings in the params, remembered paths live 604800 seconds, which is seven days.
 */
fun pathMemoryTtl(params: Params): Long = params.pathTimings?.memoryTtlSec ?: 604800L

/**
 * Without path timings in the params, the bench period is 1800 seconds, which is thirty minutes.
 */
fun pathBenchSeconds(params: Params): Long = params.pathTimings?.benchSec ?: 1800L

/**
 * Only extends a window that was opened; 0 means none was, so a closed relink never restarts here.
 * The new end is now plus 30 s, the span isRelinking accepts.
 */
fun extendRelink(context: Context) {
    if (context.lockedPrefs().getLong("relink.until", 0L) == 0L) return
    context.lockedPrefs().edit().putLong("relink.until", SystemClock.elapsedRealtime() + 30_000L).apply()
}

/** Records the current path in the per-network memory; false when there is no network or no path. */
fun rememberPath(
    context: Context,
    at: Long,
    chosen: Boolean = false,
    until: Long? = null,
    holdSeconds: Long = 600L,
    clearLadder: Boolean = false,
): Boolean {
    // An empty network key counts as no network, so nothing is recorded.
    val net = AppUtils.networkKey(context)?.takeIf { it.isNotEmpty() } ?: return false
    val path = getPathChoice(context) ?: return false
    // Reads the whole memory, lets RouteTable.recordChoice fold in this network, host, road and
    // time, and writes the whole memory back.
    savePathMemory(
        context,
        RouteTable.recordChoice(loadPathMemory(context), net, path.host, path.road, at),
    )
    // The ladder target is removed only when it names the same host and road just remembered, so a
    // target pointing at another path survives.
    if (clearLadder && ladderTarget(context)?.first == HostRoadPair(path.host, path.road)) {
        saveLadderTarget(context, null)
    }
    return true
}

/**
 * Accepts only 1 to 30000 ms left. A cleared value of 0 gives a negative result, and an end time
 * left from before a reboot, when the clock restarts near zero, is larger than 30000 ms ahead and
 * is also rejected.
 */
fun isRelinking(context: Context): Boolean {
    val left = context.lockedPrefs().getLong("relink.until", 0L) - SystemClock.elapsedRealtime()
    return left in 1L..30_000L
}

/**
 * Builds a flag from the first two letters, so "de" or "de-AT" gives the indicators for D and E:
 * 'D' is 68, and 68 + 127397 = 127465, the regional indicator D.
 */
fun flagEmoji(locale: String?): String? {
    if (locale == null || locale.length < 2) return null
    val code = locale.substring(0, 2).uppercase(Locale.ROOT)
    // Uppercasing happens first, so lower-case input passes; digits or other signs give null.
    if (code.any { it !in 'A'..'Z' }) return null
    // A third character must be a separator, so "pt_BR" passes and "eng" is rejected.
    if (locale.length > 2 && locale[2] != '-' && locale[2] != '_') return null
    val builder = StringBuilder()
    // Shifts A–Z onto the regional indicator symbols.
    for (c in code) builder.appendCodePoint(c.code + 127397)
    return builder.toString()
}

/**
 * elapsedRealtime milliseconds written by setRunning when the tunnel starts; 0 means it was never
 * set.
 */
fun runningAt(context: Context): Long = context.lockedPrefs().getLong("runningAt", 0L)

/**
 * A finished run is returned however old it is. An unfinished one survives only while its
 * wall-clock "at" lies 0 to 360000 ms (six minutes) in the past; otherwise, including a missing
 * time or one in the future, it is deleted here, so stale progress clears itself on read.
 */
fun guidedProgress(activity: MainActivity): JSONObject? {
    val raw = activity.lockedPrefs().getString("guided.progress", null) ?: return null
    val progress = runCatching { JSONObject(raw) }.getOrNull() ?: return null
    val now = System.currentTimeMillis()
    if (progress.optBoolean("finished", false)) return progress
    val at = progress.optLong("at", 0L)
    if (at > 0L && now - at in 0L..360_000L) return progress
    activity.lockedPrefs().edit().remove("guided.progress").apply()
    return null
}

/**
 * Stored as "index|atSeconds" under one key per situation; ladderStep parses the same shape back.
 */
fun saveLadderStep(context: Context, situation: LinkEvent, step: Position) {
    context.getSharedPreferences("tunnel", Context.MODE_PRIVATE).edit()
        .putString("ladder." + situation.callbackName, "${step.index}|${step.atSeconds}").apply()
}

/**
 * Joins with a middle dot, so (null, "EU", null) gives "SSH · EU". A blank region is skipped, but
 * a non-null extra is added even when empty.
 */
fun pathLabel(transport: String?, region: String?, extra: String?): String {
    val parts = mutableListOf(transportTag(transport))
    if (!region.isNullOrBlank()) parts.add(region)
    if (extra != null) parts.add(extra)
    return parts.joinToString(" \u00b7 ")
}

/**
 * Writes the versioned JSON that loadPathMemory reads. Null fields become JSON null, which the
 * loader's isNull checks turn back into null, and the source is written by label; the loader maps
 * "chosen" to CHOSEN and any other string to MEASURED.
 */
fun savePathMemory(context: Context, memory: NetStore) {
    val editor = context.getSharedPreferences("tunnel", Context.MODE_PRIVATE).edit()
    val nets = JSONObject()
    for ((net, netMemory) in memory.nets) {
        val paths = JSONObject()
        for ((key, record) in netMemory.paths) {
            paths.put(
                key,
                JSONObject().put("host", record.host).put("road", record.road)
                    .put("rate", record.rate ?: JSONObject.NULL)
                    .put("bytes", record.bytes ?: JSONObject.NULL)
                    .put("source", record.source.label)
                    .put("at", record.at)
                    .put("rejectedAt", record.rejectedAt ?: JSONObject.NULL)
                    .put("fails", record.fails)
                    .put("deaths", record.deaths)
                    .put("benchUntil", record.benchUntil ?: JSONObject.NULL),
            )
        }
        // Each network keeps its own time next to its paths; the loader reads it back with
        // optLong, so a missing value becomes 0.
        nets.put(net, JSONObject().put("at", netMemory.at).put("paths", paths))
    }
    // The whole memory is rewritten on every save, and apply commits it asynchronously.
    editor.putString("path.memory", JSONObject().put("v", 1).put("nets", nets).toString()).apply()
}

/**
 * True only within 15 s after a recorded stop, measured on elapsedRealtime; 0 means no stop, and a
 * time ahead of now (as after a reboot) is excluded.
 */
fun userStoppedRecently(context: ContextWrapper): Boolean {
    val stoppedAt = context.lockedPrefs().getLong("userStoppedAt", 0L)
    val now = SystemClock.elapsedRealtime()
    return stoppedAt != 0L && now - stoppedAt in 0L..15_000L
}

/**
 * The events flag picks the event queue key; both queues are stored as JSON array strings.
 */
fun saveRateQueue(context: Context, queue: JSONArray, events: Boolean) {
    context.getSharedPreferences("tunnel", Context.MODE_PRIVATE).edit()
        .putString(if (events) "speed.rateQueue.events" else "speed.rateQueue", queue.toString()).apply()
}

/**
 * The in-process flag decides first. Only when it is false is the stored flag consulted, and a
 * stored true with no VPN network present is cleared here so later calls answer quickly.
 */
fun isTunnelRunning(context: Context): Boolean {
    if (!TunnelService.isRunning) {
        if (!context.getSharedPreferences("tunnel", Context.MODE_PRIVATE).getBoolean("running", false)) return false
        // The stored flag can outlive the service; trust it only while a VPN network exists.
        val vpnUp = runCatching {
            val manager = context.getSystemService(ConnectivityManager::class.java)
            // Any VPN network on the device counts, not only this app's; any exception from the
            // lookup is taken as no VPN.
            manager.allNetworks.any {
                manager.getNetworkCapabilities(it)?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true
            }
        }.getOrDefault(false)
        if (!vpnUp) {
            context.getSharedPreferences("tunnel", Context.MODE_PRIVATE).edit().putBoolean("running", false).apply()
            return false
        }
    }
    return true
}

/**
 * A known session overrides everything. Otherwise STARTING needs either an open relink window or a
 * bring-up recorded by this process's pid; a bring-up recorded by another process counts as OFF.
 */
fun tunnelPhase(context: Context, known: Session?): Session {
    if (known != null) return known
    if (isTunnelRunning(context)) return Session.RUNNING
    if (!isRelinking(context) && context.lockedPrefs().getInt("bringup.pid", 0) != android.os.Process.myPid()) {
        return Session.OFF
    }
    return Session.STARTING
}

/**
 * Reduces the best non-VPN network to "wifi" or "cellular"; ethernet and anything else are
 * reported as "unknown".
 */
fun fallbackNetType(manager: ConnectivityManager): String {
    val network = bestOtherNetwork(manager, null) ?: return "unknown"
    val capabilities = runCatching { manager.getNetworkCapabilities(network) }.getOrNull()
    val kind = transportKind(capabilities)
    return if (kind == "wifi" || kind == "cellular") kind else "unknown"
}

/**
 * Stored as "host|road|epochSeconds"; choosePath compares that time against the newest chosen path
 * in memory, and null removes the target.
 */
fun saveLadderTarget(context: Context, pair: HostRoadPair?) {
    val now = System.currentTimeMillis() / 1000
    val editor = context.getSharedPreferences("tunnel", Context.MODE_PRIVATE).edit()
    if (pair == null) {
        editor.remove("ladder.target")
    } else {
        editor.putString("ladder.target", "${pair.host}|${pair.road}|$now")
    }
    editor.apply()
}

/**
 * The checks run in order, so a network carrying both Wi-Fi and cellular transports reports
 * "wifi".
 */
fun transportKind(capabilities: NetworkCapabilities?): String {
    if (capabilities != null) {
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return "wifi"
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) return "cellular"
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) return "ethernet"
    }
    return "unknown"
}

fun lastError(context: Context): String? =
    context.getSharedPreferences("tunnel", Context.MODE_PRIVATE).getString("lastError", null)

/**
 * A new measurement is skipped only when measuring is enabled, fewer than three attempts were
 * made, and the last sample has a rate of at least minRate taken 0 to 120 s ago; for example rate
 * 500, minRate 300, age 60 s and one attempt give false. Every other case, including disabled,
 * returns true.
 */
fun shouldMeasure(last: Sample?, now: Long, attempts: Int, enabled: Boolean, minRate: Int): Boolean {
    if (enabled && attempts < 3 && last != null) {
        val rate = last.rate
        if (rate != null) {
            val age = now - last.at
            if (age >= 0L && age < 120_000L && rate >= minRate) return false
        }
    }
    return true
}

/**
 * Epoch seconds stored as a string; a missing or non-numeric value gives null.
 */
fun linkUpAt(context: Context): Long? =
    context.getSharedPreferences("tunnel", Context.MODE_PRIVATE).getString("link.upAt", null)?.toLongOrNull()

/**
 * The stalled flag counts only while the link report is fresh, so a flag left by a report older
 * than 15 s reads as not stalled.
 */
fun isLinkStalled(context: Context, now: Long): Boolean {
    val prefs = context.getSharedPreferences("tunnel", Context.MODE_PRIVATE)
    if (freshLinkState(now, prefs.getString("link.up", null), prefs.getString("link.at", null)) == null) return false
    return prefs.getString("link.stalled", null) == "1"
}

/**
 * The grace period is over when the tunnel has run for 60 s and the link either has no up time or
 * has been up 60 s. Run time comes from elapsedRealtime milliseconds, up time from wall seconds
 * times 1000; started 90 s ago and up for 20 s gives 20000 ms, so grace is not yet over.
 */
fun linkHealth(context: Context): LinkReading {
    val startedAt = runningAt(context)
    val upAt = linkUpAt(context)
    val up = currentLinkState(context)
    val runningFor = if (startedAt == 0L) null else SystemClock.elapsedRealtime() - startedAt
    val upFor = upAt?.let { (System.currentTimeMillis() / 1000 - it) * 1000 }
    val stalled = isLinkStalled(context, System.currentTimeMillis() / 1000)
    return LinkReading(
        up,
        runningFor != null && runningFor >= 60_000L && (upFor == null || upFor >= 60_000L),
        stalled,
    )
}

/**
 * A phase time of 0 or one later than now (as when a reboot restarts elapsedRealtime) is ignored,
 * and so is an ordinal of -1 or out of range. A start time outside 1..now falls back to the phase
 * time.
 */
fun startPhase(context: Context): Run? {
    val now = SystemClock.elapsedRealtime()
    val phaseAt = context.lockedPrefs().getLong("start.phaseAt", 0L)
    if (phaseAt > 0L && phaseAt <= now) {
        val step = RunPhase.entries.getOrNull(context.lockedPrefs().getInt("start.phase", -1))
        if (step != null) {
            val startAt = context.lockedPrefs().getLong("start.at", 0L).takeIf { it in 1L..now }
            return Run(step, phaseAt, startAt ?: phaseAt)
        }
    }
    return null
}

/**
 * Seconds from "link.upSince" to the last up time, or to now when there is none, never below 0;
 * since 1000, no up time and now 1300 give 300. savePath removes "link.upSince", so a new path
 * starts with null.
 */
fun linkUptime(context: Context, now: Long): Long? {
    val since = context.getSharedPreferences("tunnel", Context.MODE_PRIVATE)
        .getString("link.upSince", null)?.toLongOrNull()
    val upAt = linkUpAt(context)
    if (since == null) return null
    return maxOf(0L, (upAt ?: now) - since)
}

fun currentLinkUptime(context: Context): Long? = linkUptime(context, System.currentTimeMillis() / 1000)

/**
 * Loss is rounded to a whole percent and the median averages the two middle values when the count
 * is even. Sent 5 with replies 12, 30, 15 and 11 ms gives 1 lost, 20%, and median (12 + 15) / 2 =
 * 13.5; with no replies at all the result is null.
 */
fun pingStats(sent: Int, rtts: ArrayList<Double>): PingReading? {
    if (sent <= 0 || rtts.isEmpty()) return null
    val lost = (sent - rtts.size).coerceAtLeast(0)
    val sorted = rtts.sorted()
    val median = if (sorted.size % 2 == 1) {
        sorted[sorted.size / 2]
    } else {
        (sorted[sorted.size / 2] + sorted[sorted.size / 2 - 1]) / 2.0
    }
    return PingReading(Math.round(lost * 100.0 / sent).toInt(), median)
}

/**
 * While the tunnel runs on Wi-Fi: five pings to the network's gateway give a loss reading (none
 * when nothing answers), kept with the network's key, band and signal as the Wi-Fi advice reads
 * them; the readings of another network are dropped, and those older than ten minutes.
 */
fun readWifi(context: Context) {
    // Only network keys with the "w:" prefix continue; any other key ends the reading with nothing
    // stored.
    val key = AppUtils.networkKey(context)?.takeIf { it.startsWith("w:") } ?: return
    val network = AppUtils.physicalNetwork(context) ?: return
    // The target is the IPv4 gateway of the physical network's default route; without one nothing
    // is measured.
    val gateway = context.getSystemService(ConnectivityManager::class.java).getLinkProperties(network)?.routes
        ?.firstOrNull { it.isDefaultRoute && it.gateway is Inet4Address }?.gateway ?: return
    // An ICMP datagram socket; if it cannot be created, the reading ends with nothing stored.
    val fd = runCatching { Os.socket(OsConstants.AF_INET, OsConstants.SOCK_DGRAM, OsConstants.IPPROTO_ICMP) }.getOrNull() ?: return
    val sent = HashMap<Int, Long>()
    val rtts = ArrayList<Double>()
    try {
        // Each send is followed by a 200 ms listen, and a final 1000 ms listen gathers late
        // replies, so the whole probe takes at most about two seconds.
        for (sequence in 1..5) {
            // An echo request (type 8); the kernel sets a ping socket's identifier and checksum.
            val request = byteArrayOf(8, 0, 0, 0, 0, 0, 0, sequence.toByte())
            // The send time is recorded before sending, keyed by sequence, so drainPings can match
            // the reply; a failed send is ignored and counts as a lost ping.
            sent[sequence] = System.nanoTime()
            runCatching { Os.sendto(fd, request, 0, request.size, 0, gateway, 0) }
            drainPings(fd, ByteArray(1500), sent, rtts, 200)
        }
        drainPings(fd, ByteArray(1500), sent, rtts, 1000)
    } finally {
        // Runs even when a listen throws, so the socket is always closed.
        runCatching { Os.close(fd) }
    }
    val reading = pingStats(5, rtts)
    val now = System.currentTimeMillis()
    val prefs = context.lockedPrefs()
    // Earlier readings carry over only when they were stored for this same network key; a
    // different network starts a fresh list.
    val stored = if (prefs.getString("wifi.adviceNetwork", null) != key) null else prefs.getString("wifi.adviceReadings", null)
    val old = runCatching { JSONArray(stored) }.getOrDefault(JSONArray())
    // Readings 600000 ms (ten minutes) old or older are dropped before the new one is appended,
    // and putOpt leaves lossPct out when nothing answered.
    val readings = JSONArray((0 until old.length()).map { old.getJSONObject(it) }.filter { now - it.getLong("atMs") < 600_000L })
        .put(JSONObject().put("atMs", now).putOpt("lossPct", reading?.lossPct))
    val info = context.applicationContext.getSystemService(WifiManager::class.java)?.connectionInfo
    // Frequency in MHz picks the band: 5180 gives "5" and 2437 gives "2.4"; missing info reads as
    // 0 and gives no band.
    val band = when (info?.frequency ?: 0) {
        in 2400..2500 -> "2.4"
        in 4900..5900 -> "5"
        in 5925..7125 -> "6"
        else -> null
    }
    // An RSSI of -127 or lower and a link speed of 0 or less are left out; putOpt omits every null
    // value.
    val facts = JSONObject().put("atMs", now).putOpt("band", band).putOpt("rssi", info?.rssi?.takeIf { it > -127 })
        .putOpt("linkMbps", info?.linkSpeed?.takeIf { it > 0 }).putOpt("lossPct", reading?.lossPct).putOpt("rttMs", reading?.medianMs)
    // The network key is written with the readings so the next call can tell whether they belong
    // to the same network.
    prefs.edit().putString("wifi.adviceNetwork", key).putString("wifi.adviceReadings", readings.toString())
        .putString("wifi.facts", facts.toString()).apply()
}

/**
 * Parses the "index|atSeconds" shape from saveLadderStep; a wrong part count, a non-number or a
 * negative index gives null.
 */
fun ladderStep(context: Context, situation: LinkEvent): Position? {
    val raw = context.getSharedPreferences("tunnel", Context.MODE_PRIVATE)
        .getString("ladder." + situation.callbackName, null) ?: return null
    val parts = raw.split("|")
    if (parts.size == 2) {
        val index = parts[0].toIntOrNull()
        if (index != null) {
            val at = parts[1].toLongOrNull()
            if (at != null && index >= 0) return Position(index, at)
        }
    }
    return null
}

/**
 * Combines the stored phase, link health, vantage and last error through statusOf.
 */
fun tunnelStatus(context: Context): ConnectionState {
    val phase = tunnelPhase(context, null)
    val health = linkHealth(context)
    val vantage = TunnelHelpers.vantage(context)
    val error = lastError(context)
    val now = System.currentTimeMillis()
    val holdUntil = context.getSharedPreferences("tunnel", Context.MODE_PRIVATE).getLong("test.holdUntil", 0L)
    // A test hold counts only while its end is in the future and at most 300000 ms (five minutes)
    // ahead, so an end far in the future is ignored.
    val held = holdUntil > now && holdUntil - now <= 300_000L
    return statusOf(phase, health, vantage, error, held)
}

/**
 * Yields RouteTable.EMPTY when the stored value is missing, blank, unparsable, not version 1, or
 * has no "nets" object.
 */
fun loadPathMemory(context: Context): NetStore {
    val raw = context.getSharedPreferences("tunnel", Context.MODE_PRIVATE).getString("path.memory", null)
    var memory = RouteTable.EMPTY
    if (raw != null && !raw.isBlank()) {
        val root = runCatching { JSONObject(raw) }.getOrNull()
        if (root != null && root.optInt("v", 0) == 1) {
            val nets = LinkedHashMap<String, NetRoutes>()
            val netsJson = root.optJSONObject("nets")
            if (netsJson != null) {
                for (net in netsJson.keys()) {
                    val netJson = netsJson.optJSONObject(net) ?: continue
                    val paths = LinkedHashMap<String, RouteEntry>()
                    val pathsJson = netJson.optJSONObject("paths") ?: JSONObject()
                    for (key in pathsJson.keys()) {
                        val path = pathsJson.optJSONObject(key) ?: continue
                        val host = path.optString("host")
                        val road = path.optString("road")
                        // Records without a host or a road are skipped rather than loaded
                        // half-filled.
                        if (host.isEmpty()) continue
                        if (road.isEmpty()) continue
                        // JSON null keeps rate and bytes null, matching how savePathMemory writes
                        // absent values.
                        val rate = if (path.isNull("rate")) null else path.optDouble("rate")
                        val bytes = if (path.isNull("bytes")) null else path.optInt("bytes")
                        val source = if (path.optString("source") == "chosen") RouteSource.CHOSEN else RouteSource.MEASURED
                        val at = path.optLong("at")
                        val rejectedAt = if (path.isNull("rejectedAt")) null else path.optLong("rejectedAt")
                        val fails = path.optInt("fails", 0)
                        val deaths = path.optInt("deaths", 0)
                        val benchUntil =
                            if (!path.isNull("benchUntil") && path.has("benchUntil")) path.optLong("benchUntil") else null
                        paths[key] = RouteEntry(host, road, rate, bytes, source, at, rejectedAt, fails, deaths, benchUntil)
                    }
                    // A network's own time defaults to 0 when missing.
                    nets[net] = NetRoutes(netJson.optLong("at"), paths)
                }
                memory = NetStore(nets)
            }
        }
    }
    return memory
}

/**
 * Accepts two or three parts; with only two the time is 0, which beats choosePath's newest-chosen
 * time only when no chosen record exists and that time is Long.MIN_VALUE.
 */
fun ladderTarget(context: Context): Pair<HostRoadPair, Long>? {
    val raw = context.getSharedPreferences("tunnel", Context.MODE_PRIVATE).getString("ladder.target", null)
        ?: return null
    val parts = raw.split("|")
    if (parts.size in 2..3 && parts[0].isNotEmpty() && parts[1].isNotEmpty()) {
        val pair = HostRoadPair(parts[0], parts[1])
        val at = parts.getOrNull(2)?.toLongOrNull() ?: 0L
        return pair to at
    }
    return null
}

/**
 * A missing queue reads as "[]"; an unparsable one becomes an empty array, so the next save
 * replaces it.
 */
fun rateQueue(context: Context): JSONArray = runCatching {
    JSONArray(context.getSharedPreferences("tunnel", Context.MODE_PRIVATE).getString("speed.rateQueue", "[]"))
}.getOrDefault(JSONArray())

/**
 * A null transport is shown as "SSH".
 */
fun transportTag(transport: String?): String = (transport ?: "ssh").uppercase(Locale.ROOT)

fun eventQueue(context: Context): JSONArray = runCatching {
    JSONArray(context.getSharedPreferences("tunnel", Context.MODE_PRIVATE).getString("speed.rateQueue.events", "[]"))
}.getOrDefault(JSONArray())

/** Keeps only the newest entries of the event queue. */
fun trimQueue(queue: JSONArray): JSONArray {
    // With 125 entries, indices 5 through 124 are copied, keeping the newest 120.
    if (queue.length() <= RATES_EVENT_LIMIT) return queue
    val trimmed = JSONArray()
    for (i in queue.length() - RATES_EVENT_LIMIT until queue.length()) {
        trimmed.put(queue.get(i))
    }
    return trimmed
}

/**
 * Converts with rate × 8 / 1024: 640 gives 5.0, shown as "5.0", and 2560 gives 20, shown as "20".
 * One decimal is used below 10, and the default locale picks the decimal separator.
 */
fun formatRate(rate: Double?, unit: String): String? {
    val locale = Locale.getDefault()
    if (rate == null) return null
    val mbps = rate * 8 / 1024
    return String.format(locale, if (mbps < 10.0) "%.1f" else "%.0f", mbps) + " " + unit
}

fun wifiWithheldStreak(context: Context): Int =
    context.getSharedPreferences("tunnel", Context.MODE_PRIVATE).getInt("wifi.withheldStreak", 0)

/**
 * Reports measurements done out of a fixed total of 3; null outside the measuring window.
 */
fun measureProgress(activity: Activity): Pair<Int, Int>? {
    if (!isMeasuring(activity)) return null
    return activity.lockedPrefs().getInt("path.measureDone", 0) to 3
}

/**
 * Measuring counts for 90 s after "path.measuringSince", on elapsedRealtime; 0 or a start ahead of
 * now reads as not measuring.
 */
fun isMeasuring(activity: Activity): Boolean {
    val since = activity.lockedPrefs().getLong("path.measuringSince", 0L)
    if (since != 0L) {
        val elapsed = SystemClock.elapsedRealtime() - since
        if (elapsed >= 0L && elapsed < 90_000L) return true
    }
    return false
}

/**
 * Elapsed milliseconds of the current measurement, always 0 to 89999 because isMeasuring gates it.
 */
fun measuringFor(activity: Activity): Long? {
    if (!isMeasuring(activity)) return null
    return SystemClock.elapsedRealtime() - activity.lockedPrefs().getLong("path.measuringSince", 0L)
}

/**
 * A note is returned only when the caller passes now and it was first recorded 0 to 30000 ms ago;
 * an unknown key or a missing first time gives null.
 */
fun Activity.getNarrationNote(now: Boolean): Narration? {
    val note = narrationByKey(lockedPrefs().getString("narration.note", null)) ?: return null
    val firstAt = lockedPrefs().getLong("narration.firstAt", 0L).takeIf { it > 0L }
    val elapsed = SystemClock.elapsedRealtime()
    if (now && firstAt != null) {
        val age = elapsed - firstAt
        if (age >= 0L && age < 30_000L) return note
    }
    return null
}

/** Picks the most usable non-VPN internet network other than [exclude]. */
fun bestOtherNetwork(cm: ConnectivityManager, exclude: Network?): Network? {
    // If the network list cannot be read at all, no network is offered.
    val all = runCatching { cm.allNetworks.toList() }
    if (all.exceptionOrNull() != null) return null
    val candidates = ArrayList<Pair<Network, Seen>>()
    for (network in all.getOrThrow()) {
        val entry = if (network != exclude) {
            val capabilities = runCatching { cm.getNetworkCapabilities(network) }.getOrNull()
            if (capabilities != null &&
                capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            ) {
                // The foreground capability is read only on API 28 and later; earlier every
                // candidate gets false, so that criterion never separates them.
                val info = Seen(
                    Build.VERSION.SDK_INT >= 28 &&
                        capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_FOREGROUND),
                    capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED),
                    transportKind(capabilities),
                )
                Pair(network, info)
            } else {
                null
            }
        } else {
            null
        }
        if (entry != null) candidates.add(entry)
    }
    // Validated networks rank first, then foreground ones, then by transport rank, ethernet before
    // Wi-Fi before cellular. A validated cellular network therefore beats an unvalidated ethernet
    // one, and the stable sort keeps list order among ties.
    val best = candidates.sortedWith(
        compareByDescending<Pair<Network, Seen>> { it.second.validated }
            .thenByDescending { it.second.foreground }
            .thenBy { transportRank(it.second.transport) },
    ).firstOrNull()
    return best?.first
}

/**
 * getMyMemoryState fills in this process's importance; lower numbers mean more important, so
 * foreground and foreground-service processes pass. Any exception gives false.
 */
fun isAppInForeground(context: Context): Boolean = runCatching {
    context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    val info = ActivityManager.RunningAppProcessInfo()
    ActivityManager.getMyMemoryState(info)
    info.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND_SERVICE
}.getOrDefault(false)

/** Returns the step to try now and the ladder position to store after it. */
fun nextLadderStep(steps: List<String>, last: Position?, now: Long, window: Long): Pair<String, Position> {
    // The stored position is resumed only when it was set no more than window seconds ago and not
    // in the future; otherwise the ladder restarts at step 0.
    val start = if (last != null && now >= last.atSeconds && now - last.atSeconds <= window) last.index else 0
    // Positions past the end repeat the last step.
    val index = start.coerceAtMost(steps.size - 1)
    val step = steps[index]
    // "stop" does not advance the stored position. For steps a, b, stop with last index 1 at 100,
    // now 150 and window 60, the result is "b" with position 2 at 150; the next call inside the
    // window gives "stop" and stays at 2.
    return step to Position(if (step != "stop") index + 1 else index, now)
}

/**
 * Lower ranks win in bestOtherNetwork; unknown transports come last.
 */
fun transportRank(kind: String): Int = when (kind) {
    "ethernet" -> 0
    "wifi" -> 1
    "cellular" -> 2
    else -> 3
}

fun crashSignature(e: Throwable, foreground: Boolean): String {
    val simpleName = e.javaClass.simpleName
    // Classes with an empty simple name fall back to the full name, and the type is cut to 40
    // characters.
    val type = (if (simpleName.isEmpty()) e.javaClass.name else simpleName).take(40)
    // The first stack frame from the app's own package is used; without one the location reads
    // "elsewhere".
    val frame = e.stackTrace.firstOrNull { it.className.startsWith("ai.zalvara.") }
    val where = frame?.let { it.className.substringAfterLast('.') + "." + it.methodName + ":" + it.lineNumber }
        ?: "elsewhere"
    val cause = e.cause
    var causeText = ""
    if (cause != null) {
        val causeFrame = cause.stackTrace.firstOrNull { it.className.startsWith("ai.zalvara.") }
        val causeSimpleName = cause.javaClass.simpleName
        // The cause part is shorter: its type is cut to 24 characters and its location leaves out
        // the method name.
        val causeType = (if (causeSimpleName.isEmpty()) cause.javaClass.name else causeSimpleName).take(24)
        val causeWhere = causeFrame?.let { "@" + it.className.substringAfterLast('.') + ":" + it.lineNumber } ?: ""
        causeText = "<-" + causeType + causeWhere
    }
    return (type + "@" + where + ":" + (if (foreground) "fg" else "bg") + causeText).take(120)
}

/**
 * The mode needs params, the circle enabled in them, and advanced mode in the "sections"
 * preferences; scope "all" gives ALL and any other scope gives LIST.
 */
fun circleMode(context: Context, params: Params?): ListMode {
    if (params == null) return ListMode.NONE
    val enabled = params.circleEnabled()
    val advanced = context.getSharedPreferences("sections", Context.MODE_PRIVATE).getBoolean("advanced.mode", false)
    if (enabled && advanced) {
        return if (params.circleScope == "all") ListMode.ALL else ListMode.LIST
    }
    return ListMode.NONE
}

fun narrationByKey(key: String?): Narration? = Narration.entries.firstOrNull { it.key == key }

/** Spends one of the four relink attempts and opens a 30-second relink window. */
fun spendRelink(context: Context): Boolean {
    // Attempts 1 to 4 succeed and the fifth returns false; only resetRelinkIfCalm sets the counter
    // back.
    val spent = context.lockedPrefs().getInt("relink.spent", 0)
    if (spent < 4) {
        context.lockedPrefs().edit().putInt("relink.spent", spent + 1)
            .putLong("relink.until", SystemClock.elapsedRealtime() + 30_000L).apply()
        return true
    }
    return false
}

/**
 * Within RUNNING the order matters: a vantage known not to be ours reports WRONG_PLACE even while
 * the link is up, and a test hold shows CHECKING instead of NO_ANSWER but does not hide a stalled
 * link. An unknown vantage (null) does not count as wrong.
 */
fun statusOf(
    phase: Session,
    health: LinkReading,
    vantage: VantageCheck,
    error: String?,
    held: Boolean,
): ConnectionState = when (phase) {
    // A stopped tunnel with a stored error reads as FAILED; clearLastError, called when the tunnel
    // starts, returns it to OFF.
    Session.OFF -> if (error != null) ConnectionState.FAILED else ConnectionState.OFF
    Session.STARTING -> ConnectionState.CONNECTING
    Session.RUNNING -> when {
        vantage.ours == false -> ConnectionState.WRONG_PLACE
        health.up == true -> ConnectionState.ONLINE
        health.stalled -> ConnectionState.NOT_CARRYING
        held -> ConnectionState.CHECKING
        health.graceExpired -> ConnectionState.NO_ANSWER
        else -> ConnectionState.CHECKING
    }
    Session.STOPPING -> ConnectionState.DISCONNECTING
}

/**
 * Without a network key or a remembered record for this pair the answer is false; otherwise
 * RouteTable.isProbeDue decides, given the bench seconds and the death backoff limit for this
 * network's type.
 */
fun isBenched(context: TunnelService, params: Params, pair: HostRoadPair, now: Long): Boolean {
    val net = AppUtils.networkKey(context)?.takeIf { it.isNotEmpty() } ?: return false
    val record = loadPathMemory(context).nets[net]?.paths?.get(RouteTable.routeKey(pair.host, pair.road))
        ?: return false
    return RouteTable.isProbeDue(
        record,
        now,
        pathBenchSeconds(params),
        LineConfig.getDeathBackoffMax(params, LineConfig.networkTypeOf(net)),
    )
}

/** Every host/road pair the params allow, grouped by host and ordered by the road preference for [kind]. */
fun candidatePaths(params: Params, kind: String?): List<HostRoadPair> {
    val pairs = ArrayList<HostRoadPair>()
    for (server in params.usableServers()) {
        val host = server.host
        // Each server gives its own transport, always "ssh", then every alternative road that
        // names a transport; distinct later removes repeats such as a server whose transport is
        // itself "ssh".
        pairs.add(HostRoadPair(host, server.transport))
        pairs.add(HostRoadPair(host, "ssh"))
        for (alternative in server.roads) {
            val road = alternative.transport
            if (road != null) pairs.add(HostRoadPair(host, road))
        }
    }
    val distinct = pairs.distinct()
    var order: List<String>? = null
    if (kind != null) {
        val prefs = params.roadPrefs
        if (prefs != null) {
            order = prefs.order
            // On cellular the cellular order replaces the general one only when it is present.
            if (kind == "cellular") {
                val cellular = prefs.cellularOrder
                if (cellular != null) order = cellular
            }
        }
    }
    if (order != null && order.isNotEmpty()) {
        val hosts = distinct.map { it.host }.distinct()
        // Roads missing from the order sort after all listed ones. With order "b", "a" and one
        // host offering ssh, a and b, the result is b, a, then ssh; hosts keep the order in which
        // they first appeared.
        val byRoad = compareBy<HostRoadPair> { pair ->
            order.indexOf(pair.road).let { if (it < 0) Int.MAX_VALUE else it }
        }
        val sorted = ArrayList<HostRoadPair>()
        for (host in hosts) {
            sorted.addAll(distinct.filter { it.host == host }.sortedWith(byRoad))
        }
        return sorted
    }
    return distinct
}

fun directRuRate(context: ContextWrapper): Double? {
    // The contains check keeps a missing rate apart from a stored 0.
    if (context.lockedPrefs().contains("path.directRuKbps")) {
        return context.lockedPrefs().getFloat("path.directRuKbps", 0.0f).toDouble()
    }
    return null
}

fun pathHost(context: Context): String? = context.lockedPrefs().getString("path.host", null)

fun clearLastError(context: Context) {
    context.getSharedPreferences("tunnel", Context.MODE_PRIVATE).edit().remove("lastError").apply()
}

fun pathTransport(context: Context): String? = context.lockedPrefs().getString("path.transport", null)

fun clearDirectRates(context: TunnelService) {
    context.lockedPrefs().edit().remove("path.directKbps").remove("path.directRuKbps").apply()
}

/**
 * Picks a host other than exclude through RouteTable.resolveDefaults with the same pin, lifetime,
 * bench, fail and death limits that choosePath uses; null without a network key or when nothing
 * resolves.
 */
fun fallbackHost(context: Context, params: Params, now: Long, exclude: String?): String? {
    val net = AppUtils.networkKey(context)
    if (!net.isNullOrEmpty()) {
        val kind = LineConfig.networkTypeOf(net)
        val candidates = candidatePaths(params, kind).filter { it.host != exclude }
        val memory = loadPathMemory(context)
        val pin = params.pinned
        val pinHost = pin?.host
        val pinRoad = pin?.road
        val ttl = pathMemoryTtl(params)
        val bench = pathBenchSeconds(params)
        val failLimit = LineConfig.getFailGate(params, kind)
        val deathLimit = LineConfig.getDeathBackoffMax(params, kind)
        // The candidates come from the params' servers, so they are the known hosts already.
        val pick = RouteTable.resolveDefaults(
            memory, net, candidates, now, pinHost, pinRoad, ttl, bench, failLimit, deathLimit,
            emptySet(), 0,
        )
        return pick?.pair?.host
    }
    return null
}

fun clearSpeed(context: TunnelService) {
    context.lockedPrefs().edit().remove("path.speedKbps").apply()
}

/**
 * Opens the same "tunnel" file that many functions here open by name, so both routes read and
 * write one store.
 */
fun Context.lockedPrefs(): SharedPreferences = getSharedPreferences("tunnel", Context.MODE_PRIVATE)

fun clearStartPhase(context: Context) {
    context.lockedPrefs().edit().remove("start.phase").remove("start.phaseAt").remove("start.at").apply()
}

/** Progress of a start: done/total when known, otherwise time-based and capped at 95%. */
fun startProgress(elapsedMs: Long, done: Int, total: Int): Double =
    minOf(1.0, maxOf(if (total > 0) done.toDouble() / total else 0.0, minOf(0.95, maxOf(0L, elapsedMs).toDouble() / 6000L)))

fun clearStopReason(context: TunnelService) {
    context.lockedPrefs().edit().remove("stopReason").apply()
}

/**
 * Stores the key of the mode circleMode computes now, so it follows both the params and the
 * advanced-mode setting.
 */
fun saveCircleMode(context: Context, params: Params?) {
    context.getSharedPreferences("tunnel", Context.MODE_PRIVATE).edit()
        .putString("circle.mode", circleMode(context, params).key).apply()
}

/**
 * Whole days from 86400 s, whole hours from 3600 s, otherwise minutes and seconds: 3725 gives "1"
 * with the hour unit, 125 gives "2:05", and a negative value gives "0:00".
 */
fun formatDuration(seconds: Long, dayUnit: String, hourUnit: String): String {
    val clamped = maxOf(0L, seconds)
    if (clamped >= 86400L) return "${clamped / 86400L}$dayUnit"
    if (clamped >= 3600L) return "${clamped / 3600}$hourUnit"
    return String.format(Locale.ROOT, "%d:%02d", clamped / 60, clamped % 60)
}

/**
 * Vantage keys are cleared both on start and on stop. Starting also clears the last error and the
 * relink window; stopping clears the start phase only when no relink is under way, so the progress
 * of a relink survives the stop.
 */
fun setRunning(context: Context, running: Boolean) {
    val editor = context.lockedPrefs().edit().putBoolean("running", running)
    if (running) editor.putLong("runningAt", SystemClock.elapsedRealtime())
    editor.apply()
    context.getSharedPreferences("tunnel", Context.MODE_PRIVATE).edit()
        .remove("vantage.ours").remove("vantage.src").remove("vantage.exhausted").remove("vantage.session").apply()
    if (running) clearLastError(context)
    if (running) clearRelink(context)
    if (!running && !isRelinking(context)) clearStartPhase(context)
    refreshSurfaces(context)
}

/**
 * Same checks as flagEmoji but returns the lower-case code, so "PT_br" gives "pt".
 */
fun languageCode(locale: String?): String? {
    if (locale == null || locale.length < 2) return null
    val code = locale.substring(0, 2).lowercase(Locale.ROOT)
    if (code.any { it !in 'a'..'z' }) return null
    if (locale.length > 2 && locale[2] != '-' && locale[2] != '_') return null
    return code
}

/**
 * The stored error makes a stopped tunnel read as FAILED in statusOf; the relink window is closed
 * so tunnelPhase no longer reports STARTING.
 */
fun Context.fail(message: String) {
    getSharedPreferences("tunnel", Context.MODE_PRIVATE).edit().putString("lastError", message).apply()
    clearRelink(this)
    refreshSurfaces(this)
}

/**
 * Counts samples and events in a payload built by pendingPayload; org.json throws if the text is
 * not an object or either array is missing.
 */
fun countQueued(payload: String): Pair<Int, Int> {
    val json = JSONObject(payload)
    return json.getJSONArray("samples").length() to json.getJSONArray("events").length()
}

fun saveGuidedProgress(
    context: Context,
    run: SetupProgress?,
    earlier: List<ProbeResult>,
    regionOf: (String) -> String?,
    numberOf: (String) -> Int,
    netKind: String?,
) {
    // A null run removes the stored progress entirely.
    if (run == null) {
        context.lockedPrefs().edit().remove("guided.progress").apply()
        return
    }
    val candidate = run.candidate
    val results = JSONArray()
    // The latest result per host and transport wins.
    val latest = LinkedHashMap<String, ProbeResult>()
    for (result in earlier + run.results) {
        val tried = result.candidate
        // Keyed by host and transport; a later result replaces the value but keeps the key's first
        // position in the map.
        latest[tried.host + "|" + tried.transport] = result
    }
    for (result in latest.values) {
        val tried = result.candidate
        val host = tried.host
        // Any verdict other than the three named ones is stored as "didNotCarry".
        val verdict = when (result.verdict) {
            is RateResult -> "ok"
            DidNotCarry -> "didNotCarry"
            WrongExit -> "wrongExit"
            else -> "didNotCarry"
        }
        results.put(
            JSONObject().put("host", host).put("transport", tried.transport)
                .put("region", regionOf(host) ?: JSONObject.NULL)
                .put("number", numberOf(host))
                .put("verdict", verdict)
                .put("rateKBps", (result.verdict as? RateResult)?.rateKBps ?: JSONObject.NULL),
        )
    }
    // The wall-clock "at" is what guidedProgress ages against its six-minute limit.
    val progress = JSONObject().put("stage", run.stage.label)
        .put("phase", run.phase?.key ?: JSONObject.NULL)
        .put("index", run.index)
        .put("total", run.total)
        .put("candidate", candidate?.transport ?: JSONObject.NULL)
        .put("candidateRegion", candidate?.let { regionOf(it.host) } ?: JSONObject.NULL)
        .put("candidateNumber", if (candidate != null) numberOf(candidate.host) else 0)
        .put("finished", run.finished)
        .put("adopted", (run.outcome as? AdoptCandidate)?.candidate?.transport ?: JSONObject.NULL)
        .put("results", results)
        .put("netKind", netKind ?: JSONObject.NULL)
        .put("at", System.currentTimeMillis())
    context.lockedPrefs().edit().putString("guided.progress", progress.toString()).apply()
}

/**
 * Reads the stored up flag only while its report is at most 15 s old; now is in epoch seconds.
 */
fun linkState(context: Context, now: Long): Boolean? {
    val prefs = context.getSharedPreferences("tunnel", Context.MODE_PRIVATE)
    return freshLinkState(now, prefs.getString("link.up", null), prefs.getString("link.at", null))
}

/**
 * Does nothing when no progress is stored; refreshing "at" keeps an unfinished run alive for
 * another six minutes.
 */
fun updateGuidedPhase(context: Context, phase: GuidedPhase?) {
    val raw = context.lockedPrefs().getString("guided.progress", null) ?: return
    val progress = runCatching { JSONObject(raw) }.getOrNull() ?: return
    progress.put("phase", phase?.key ?: JSONObject.NULL)
    progress.put("at", System.currentTimeMillis())
    context.lockedPrefs().edit().putString("guided.progress", progress.toString()).apply()
}

/**
 * The same check against the current wall clock in seconds.
 */
fun currentLinkState(context: Context): Boolean? = linkState(context, System.currentTimeMillis() / 1000)

/**
 * Surfaces are refreshed so the tile and status pick up the new note.
 */
fun saveNote(context: Context, message: String) {
    context.getSharedPreferences("tunnel", Context.MODE_PRIVATE).edit().putString("note", message).apply()
    refreshSurfaces(context)
}

/**
 * An empty host counts as no choice; a missing or empty transport defaults to "ssh".
 */
fun getPathChoice(context: Context): HostRoadPair? {
    val host = context.getSharedPreferences("tunnel", Context.MODE_PRIVATE).getString("path.host", null)
        ?.takeIf { it.isNotEmpty() } ?: return null
    val road = context.getSharedPreferences("tunnel", Context.MODE_PRIVATE).getString("path.transport", null)
        ?.takeIf { it.isNotEmpty() } ?: "ssh"
    return HostRoadPair(host, road)
}

/**
 * Removing "link.upSince" restarts the uptime count for the new path; capacity is written when
 * given and removed otherwise, so an old value never carries over.
 */
fun savePath(context: TunnelService, transport: String, region: String, capacityMbps: Int?, host: String?) {
    context.lockedPrefs().edit().putString("path.transport", transport).putString("path.region", region)
        .putString("path.host", host).remove("path.groupSelected").remove("link.upSince").apply()
    if (capacityMbps != null) {
        context.lockedPrefs().edit().putInt("path.capacityMbps", capacityMbps).apply()
        return
    }
    context.lockedPrefs().edit().remove("path.capacityMbps").apply()
}

/**
 * Returns null without a network key, when RouteTable.resolve finds nothing, or when the picked
 * pair no longer maps to a usable server and road.
 */
fun choosePath(context: Context, params: Params, now: Long): Choice? {
    val pin = params.pinned
    val net = AppUtils.networkKey(context)
    if (net.isNullOrEmpty()) return null
    val kind = LineConfig.networkTypeOf(net)
    val current = getPathChoice(context)
    val candidates = candidatePaths(params, kind)
    val memory = loadPathMemory(context)
    // The newest chosen record on this network; Long.MIN_VALUE when none exists, so any ladder
    // target time wins.
    val lastChosenAt = memory.nets[net]?.paths?.values
        ?.filter { it.source == RouteSource.CHOSEN }
        ?.maxOfOrNull { it.at }
        ?: Long.MIN_VALUE
    // A ladder target set after the last chosen path wins, unless it is gone or the pin forbids it.
    val ladder = ladderTarget(context)?.takeIf { (pair, at) ->
        candidates.contains(pair) &&
            (pin?.host == null || pin.host == pair.host) &&
            (pin?.road == null || pin.road == pair.road) &&
            at > lastChosenAt
    }
    val pick: RungDecision
    if (ladder != null) {
        pick = RungDecision(ladder.first, SelectionSource.LADDER)
    } else {
        val pinHost = pin?.host
        val pinRoad = pin?.road
        val ttl = pathMemoryTtl(params)
        val bench = pathBenchSeconds(params)
        val failLimit = LineConfig.getFailGate(params, kind)
        val deathLimit = LineConfig.getDeathBackoffMax(params, kind)
        // Without a speed policy the floor is 0, and the last argument tells resolve that no
        // policy exists.
        val minRate = params.speedPolicy?.floorKbps ?: 0.0
        pick = RouteTable.resolve(
            memory, net, candidates, now, pinHost, pinRoad, ttl, bench, failLimit, deathLimit,
            current, minRate, emptySet(), params.speedPolicy == null,
        ) ?: return null
    }
    val reason = pick.rung
    val pair = pick.pair
    // The picked host must still be among the usable servers.
    val server = params.usableServers().firstOrNull { it.host == pair.host } ?: return null
    val road = pair.road
    // The server's own transport is used as is, "ssh" switches the server to SSH, and any other
    // road must match one of its alternatives.
    if (server.transport == road) return Choice(server, reason)
    if (road == "ssh") return Choice(server.withSshTransport(), reason)
    val alternative = server.roads.firstOrNull { it.transport == road } ?: return null
    return Choice(server.withRoad(alternative), reason)
}

/** Moves the start phase forward; an earlier or equal phase is ignored. */
fun advanceStartPhase(context: ContextWrapper, phase: RunPhase) {
    // Keeps the first phase's start time across later phases, so progress timing spans the whole
    // start; the first phase sets both times to now.
    val current = startPhase(context)
    val reached = current?.phase
    if (reached != null && phase.ordinal <= reached.ordinal) return
    val now = SystemClock.elapsedRealtime()
    context.lockedPrefs().edit().putInt("start.phase", phase.ordinal).putLong("start.phaseAt", now)
        .putLong("start.at", current?.startedAtMs ?: now).apply()
}

/** Runs the account dialog's reads together, within [timeoutMs]: the local params, the account and
 *  the referral answers, and the pairing wait. */
suspend fun runProbe(
    timeoutMs: Long,
    local: suspend () -> Params?,
    account: suspend () -> Result<Any?>,
    referral: suspend () -> String?,
    pairing: suspend () -> Any?,
): ReadResult = withTimeout(timeoutMs) { ProbeCombiner(local, pairing, account, referral).run() }

/**
 * Joins with a colon, so "slow" and "swap" give "slow:swap".
 */
fun reasonStep(why: String, step: String): String = "$why:$step"

/**
 * Prefixes the local time as HH:mm:ss; the US locale keeps the digits ASCII, and each call
 * overwrites the last note.
 */
fun noteRestore(context: Context, line: String) {
    val editor = context.lockedPrefs().edit()
    val time = SimpleDateFormat("HH:mm:ss", Locale.US).format(Date(System.currentTimeMillis()))
    editor.putString("lastRestore", "$time $line").apply()
}

/**
 * Same format as noteRestore; clearStopReason removes it.
 */
fun noteStopReason(context: Context, reason: String) {
    val editor = context.lockedPrefs().edit()
    val time = SimpleDateFormat("HH:mm:ss", Locale.US).format(Date(System.currentTimeMillis()))
    editor.putString("stopReason", "$time $reason").apply()
}

/** Reads echo replies from [fd] until [timeoutMs] passes, matching sequence numbers against [sent]. */
fun drainPings(fd: FileDescriptor, buffer: ByteArray, sent: HashMap<Int, Long>, rtts: ArrayList<Double>, timeoutMs: Long) {
    // Deadline in nanoseconds; the remaining wait is recomputed each loop so several replies share
    // one budget.
    val deadline = timeoutMs * 1_000_000 + System.nanoTime()
    while (true) {
        val waitMs = ((deadline - System.nanoTime()) / 1_000_000).toInt()
        if (waitMs <= 0) return
        val pollfd = StructPollfd()
        pollfd.fd = fd
        pollfd.events = OsConstants.POLLIN.toShort()
        val ready = runCatching { Os.poll(arrayOf(pollfd), waitMs) }
        // A poll error or a timeout with nothing ready ends the listen.
        if (ready.exceptionOrNull() != null || ready.getOrThrow() <= 0) return
        val read = runCatching { Os.read(fd, buffer, 0, buffer.size) }
        if (read.exceptionOrNull() != null) return
        val length = read.getOrThrow()
        // A zero-length read also ends the listen.
        if (length <= 0) break
        var sequence: Int? = null
        if (length >= 8) {
            var offset = 0
            var complete = true
            val first = buffer[0].toInt()
            // Skip an IPv4 header when the packet carries one.
            if ((first and 0xff) shr 4 == 4) {
                // Header length is the low nibble times 4, so 0x45 gives 20; below 20, or too
                // short to hold an 8-byte ICMP header after it, the packet is not matched.
                offset = (first and 0xf) * 4
                if (offset < 20 || length < offset + 8) complete = false
            }
            // Type 0 is an echo reply; bytes 6 and 7 after the header hold the sequence,
            // big-endian.
            if (complete && buffer[offset].toInt() == 0) {
                sequence = ((buffer[offset + 6].toInt() and 0xff) shl 8) or (buffer[offset + 7].toInt() and 0xff)
            }
        }
        if (sequence != null) {
            // Removing the send time counts a duplicate reply only once; unknown sequences are
            // ignored. Nanoseconds divided by 1e6 give milliseconds.
            val sentAt = sent.remove(sequence)
            if (sentAt != null) rtts.add((System.nanoTime() - sentAt) / 1e6)
        }
    }
}

/**
 * Same time-prefixed format as the other notes.
 */
fun noteSwitch(context: Context, text: String) {
    val time = SimpleDateFormat("HH:mm:ss", Locale.US).format(Date())
    context.lockedPrefs().edit().putString("switchNote", "$time $text").apply()
}

/**
 * Expects four fields, "value|value|flag|pingAt"; the first two become null when not numbers, the
 * flag is true only for "1", and a bad ping time rejects the whole entry.
 */
fun getQuickCheck(activity: Activity): QuickCheck? {
    val raw = activity.lockedPrefs().getString("path.quickCheck", null) ?: return null
    val parts = raw.split("|")
    if (parts.size == 4) {
        val pingAt = parts[3].toLongOrNull()
        if (pingAt != null) {
            return QuickCheck(
                parts[0].toDoubleOrNull(),
                parts[1].toDoubleOrNull(),
                parts[2] == "1",
                pingAt,
            )
        }
    }
    return null
}

fun clearRelink(context: Context) {
    context.lockedPrefs().edit().remove("relink.until").apply()
}

/** The stored link state, if it was reported within the last 15 seconds. */
fun freshLinkState(now: Long, up: String?, at: String?): Boolean? {
    if (at != null) {
        val reportedAt = at.toLongOrNull()
        // Fresh means reported at most 15 s ago; a time in the future also counts. With now 100, a
        // report at 90 counts and one at 80 gives null.
        if (reportedAt != null && now - reportedAt <= 15L) {
            // Values other than "1" or "0" give null even when fresh.
            if (up == "1") return true
            if (up == "0") return false
        }
    }
    return null
}

/** Queues a debug snapshot event unless the same state was already queued within five minutes. */
fun snapshotForSupport(context: Context) {
    val status = tunnelStatus(context)
    val now = System.currentTimeMillis() / 1000
    val params = AccountStore.loadParams(context)
    // The crash note is taken once and removed, so it is reported in only one snapshot.
    val crashNote = synchronized(crashNoteLock) {
        val prefs = context.getSharedPreferences("tunnel", Context.MODE_PRIVATE)
        val note = prefs.getString("crash.note", null)
        if (note != null) prefs.edit().remove("crash.note").apply()
        note
    }
    val up = linkState(context, now)
    val stalled = isLinkStalled(context, now)
    val vantage = TunnelHelpers.vantage(context)
    val paramsAge = if (params != null) now - params.fetchedAt else null
    val hasError = lastError(context) != null
    val ours = vantage.ours
    val statusText = when (status) {
        ConnectionState.OFF -> "off"
        ConnectionState.CONNECTING, ConnectionState.CHECKING, ConnectionState.DISCONNECTING -> "connecting"
        ConnectionState.ONLINE -> "online"
        ConnectionState.WRONG_PLACE -> "not_routing"
        ConnectionState.NO_ANSWER -> "no_answer"
        ConnectionState.NOT_CARRYING -> "not_carrying"
        ConnectionState.FAILED -> "failed"
        ConnectionState.NO_DAYS -> "no_days"
    }
    // Five colon-separated fields: status, link, vantage, params age in seconds and error, such as
    // "online:up:ours:fresh:ok". A negative params age reads "clock" and under 600 s reads
    // "fresh".
    val detail = statusText + ":" +
        (if (stalled) "stalled" else if (up == true) "up" else if (up == false) "down" else "none") + ":" +
        (if (ours == true) "ours" else if (ours == false) "other" else if (vantage.exhausted) "exhausted" else "pending") + ":" +
        (if (paramsAge != null) (if (paramsAge < 0L) "clock" else if (paramsAge < 600L) "fresh" else "stale") else "none") + ":" +
        (if (hasError) "error" else "ok")
    val server = params?.primaryEndpoint()
    val host = pathHost(context) ?: server?.host
    val transport = pathTransport(context) ?: server?.transport
    // Host and transport join the shape, so moving to another path counts as a new state.
    val shape = detail + ":" + (host ?: "none") + ":" + (transport ?: "none")
    val prefs = context.lockedPrefs()
    // The same shape within 300 s is not queued again, unless a crash note is waiting.
    if (crashNote == null && prefs.getString("support.snapshot_shape", null) == shape &&
        now - prefs.getLong("support.snapshot_at", 0L) < 300L
    ) {
        return
    }
    val event = JSONObject().put("action", "debug_snapshot").put("detail", detail)
    var netType = "unknown"
    val manager = context.getSystemService(ConnectivityManager::class.java)
    if (manager != null) {
        val active = manager.activeNetwork
        if (active == null) {
            netType = fallbackNetType(manager)
        } else {
            val capabilities = manager.getNetworkCapabilities(active)
            if (capabilities != null) {
                // Behind an active VPN the type comes from the best underlying network; ethernet
                // and unknown transports stay "unknown".
                if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                    netType = fallbackNetType(manager)
                } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    netType = "wifi"
                } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                    netType = "cellular"
                }
            }
        }
    }
    event.put("netType", netType).put("networkKey", AppUtils.networkKey(context))
    if (host != null) event.put("host", host)
    if (transport != null) event.put("transport", transport)
    val uptime = linkUptime(context, now)
    if (uptime != null) event.put("linkSeconds", uptime)
    val error = crashNote ?: lastError(context)
    if (error != null) event.put("debugError", error)
    TunnelHelpers.mergeFacts(event, TunnelHelpers.parseFacts(prefs.getString("wifi.facts", null)))
    RatesQueue.addEvent(context, event)
    // Shape and time are recorded only after the event is queued, so a skipped snapshot does not
    // reset the five-minute window.
    prefs.edit().putLong("support.snapshot_at", now).putString("support.snapshot_shape", shape).apply()
}

/** Resets the relink budget once no ladder (other than the slow one) has moved within [window]. */
fun resetRelinkIfCalm(context: Context, now: Long, window: Long) {
    // The slow ladder is left out, so its moves never keep the relink budget from resetting.
    val situations = LinkEvent.values().filter { it != LinkEvent.SLOW }
    if (situations.any { situation ->
            val step = ladderStep(context, situation)
            // Any other ladder step made 0 to window seconds ago blocks the reset; with window
            // 300, a step at now minus 100 keeps the budget spent.
            step != null && now >= step.atSeconds && now - step.atSeconds <= window
        }
    ) {
        return
    }
    context.getSharedPreferences("tunnel", Context.MODE_PRIVATE).edit()
        .remove("relink.spent").remove("relink.until").apply()
}

/**
 * Derives the install's keys from one stored 32-byte seed; every method holds the object's lock,
 * so cache, store and file change together.
 */
object DeviceKeys {
    /** The install's ed25519 identity, created on first use. */
    @Synchronized
    fun identity(context: Context): Identity {
        // The cached identity is returned until wipe clears it.
        deviceKeyCache?.let { return it }
        val store = identityPrefs(context)
        var seed: ByteArray? = null
        val stored = store.getString("ed25519-seed", null)
        if (stored != null) {
            // A seed that does not decode or is not 32 bytes is replaced by a new one, which
            // changes the public key and fingerprint.
            val decoded = runCatching { Base64.decode(stored).takeIf { it.size == 32 } }.getOrNull()
            if (decoded == null) {
                Log.w("DeviceKey", "stored seed is not a 32-byte value; regenerating")
            } else {
                seed = decoded
            }
        }
        if (seed == null) {
            seed = ByteArray(32)
            SecureRandom().nextBytes(seed)
            // commit writes synchronously, so the seed is stored before keys derived from it are
            // handed out.
            store.edit().putString("ed25519-seed", Base64.encode(seed)).commit()
            Log.i("DeviceKey", "generated a new install keypair")
        }
        val publicKey = AppUtils.ed25519PublicKey(seed)
        // An authorized-keys line: the key type followed by the base64 key blob.
        val authorizedKey = "ssh-ed25519 " + Base64.encode(TunnelHelpers.sshKeyBlob(publicKey))
        val digest = MessageDigest.getInstance("SHA-256").digest(TunnelHelpers.sshKeyBlob(publicKey))
        // SHA-256 of the same blob, in unpadded base64 after "SHA256:".
        val fingerprint = "SHA256:" + Base64.encode(digest).trimEnd('=')
        return Identity(seed, publicKey, authorizedKey, fingerprint).also { deviceKeyCache = it }
    }

    /** Forgets the install's identity: the next identity() makes a new key pair. */
    @Synchronized
    fun wipe(context: Context) {
        deviceKeyCache = null
        identityStore = null
        // Deletes the file; the next identityPrefs call opens a new empty store.
        context.applicationContext.deleteSharedPreferences("vseti-identity")
    }

    @Synchronized
    fun identityPrefs(context: Context): SharedPreferences {
        var store = identityStore
        if (store == null) {
            val appContext = context.applicationContext
            // If the encrypted store cannot be opened, the file is deleted and created again,
            // which loses the stored seed, so identity then makes a new key pair; a failure on the
            // second attempt propagates.
            store = try {
                val masterKey = MasterKey.Builder(appContext).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()
                EncryptedSharedPreferences.create(
                    appContext,
                    "vseti-identity",
                    masterKey,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
                )
            } catch (e: Throwable) {
                Log.w("DeviceKey", "the encrypted store cannot be opened; discarding and regenerating", e)
                appContext.deleteSharedPreferences("vseti-identity")
                val masterKey = MasterKey.Builder(appContext).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()
                EncryptedSharedPreferences.create(
                    appContext,
                    "vseti-identity",
                    masterKey,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
                )
            }
            identityStore = store
        }
        return store!!
    }
}

object ParamsFetch {
    /** Fetches params within [timeoutMs]; on failure returns the error with the [cached] params. */
    suspend fun fetchWithFallback(
        timeoutMs: Long,
        fetch: suspend () -> Params?,
        onFetched: suspend (Params) -> Unit,
        onFallback: suspend (Params) -> Unit,
        cached: suspend () -> Params?,
    ): ReadResult {
        // The fetch and its callbacks share one timeout.
        try {
            return withTimeout(timeoutMs) {
                val fetched = fetch()
                // When the fetch yields null, cached params are used and reported through
                // onFallback; the result is still a success holding null.
                val params = fetched ?: cached()
                if (fetched != null) {
                    onFetched(fetched)
                } else if (params != null) {
                    onFallback(params)
                }
                ReadResult(Result.success(fetched), null, params)
            }
        } catch (e: Throwable) {
            // If the caller's job is cancelled, the exception is rethrown so cancellation
            // propagates; a timeout or failure with the job still active returns the error with
            // cached params, read outside the timeout.
            if (coroutineContext[Job]?.isActive == false) throw e
            val failure = Result.failure<Params?>(e)
            return ReadResult(failure, null, cached())
        }
    }
}

/**
 * Holds the queue's read-modify-write steps under one lock, so these methods do not interleave
 * within the process.
 */
object RatesQueue {
    /** Drops the sent batch when the server acknowledged it, or after repeated mismatches. */
    @Synchronized
    fun settleAck(context: Context, payload: String, ack: RatesReceipt?): Boolean {
        // A match needs the acknowledged sample and event counts to equal the counts in the sent
        // payload.
        val matched = ack != null && countQueued(payload).let { it.first == ack.samples && it.second == ack.events }
        val prefs = context.getSharedPreferences("tunnel", Context.MODE_PRIVATE)
        if (matched) {
            // Drops the first 50 samples and 20 events, the same heads pendingPayload sent; new
            // items are appended at the end, so they are kept.
            dropSent(context)
            prefs.edit().remove("speed.rateQueue.mismatches").apply()
        } else if (ack != null) {
            val counts = countQueued(payload)
            val mismatches = prefs.getInt("speed.rateQueue.mismatches", 0) + 1
            Log.w(
                "RateQueue",
                "rates acknowledgement mismatch $mismatches/$RATES_MISMATCH_LIMIT (samples ${counts.first}/${ack.samples}, events ${counts.second}/${ack.events})",
            )
            // On the third mismatch in a row the batch is dropped anyway and the count reset, so
            // one batch is not resent forever. A null acknowledgement changes nothing, and the
            // batch is sent again next time.
            if (mismatches >= RATES_MISMATCH_LIMIT) {
                dropSent(context)
                prefs.edit().remove("speed.rateQueue.mismatches").apply()
            } else {
                prefs.edit().putInt("speed.rateQueue.mismatches", mismatches).apply()
            }
        }
        return matched
    }

    @Synchronized
    fun addEvent(context: Context, event: JSONObject) {
        val queue = eventQueue(context)
        // Each event gets an id once, and it stays with the event across resends.
        if (!event.has("eventId")) event.put("eventId", UUID.randomUUID().toString())
        queue.put(event)
        saveRateQueue(context, trimQueue(queue), true)
    }

    @Synchronized
    fun addEvents(context: Context, events: ArrayList<JSONObject>, alsoWrite: (SharedPreferences.Editor) -> Unit): Boolean {
        if (events.isEmpty()) return true
        val queue = eventQueue(context)
        for (event in events) {
            if (!event.has("eventId")) event.put("eventId", UUID.randomUUID().toString())
            queue.put(event)
        }
        val editor = context.getSharedPreferences("tunnel", Context.MODE_PRIVATE).edit()
            .putString("speed.rateQueue.events", trimQueue(queue).toString())
        alsoWrite(editor)
        return editor.commit()
    }

    /** The next batch to send: up to 50 samples and 20 events. */
    @Synchronized
    fun pendingPayload(context: Context): String? {
        // Takes the oldest entries from the head of each queue; the limits of 50 and 20 must match
        // those in dropSent.
        var samples = rateQueue(context)
        if (samples.length() > 50) {
            val head = JSONArray()
            for (i in 0 until 50) head.put(samples.get(i))
            samples = head
        }
        var events = eventQueue(context)
        if (events.length() > 20) {
            val head = JSONArray()
            for (i in 0 until 20) head.put(events.get(i))
            events = head
        }
        // Nothing to send gives null, which flush treats as done.
        if (samples.length() == 0 && events.length() == 0) return null
        return JSONObject().put("samples", samples).put("events", events).toString()
    }

    @Synchronized
    fun dropSent(context: Context) {
        val samples = rateQueue(context)
        val restSamples = JSONArray()
        for (i in 50 until samples.length()) restSamples.put(samples.get(i))
        saveRateQueue(context, restSamples, false)
        val events = eventQueue(context)
        val restEvents = JSONArray()
        for (i in 20 until events.length()) restEvents.put(events.get(i))
        saveRateQueue(context, restEvents, true)
    }

    @Synchronized
    fun dropSnapshots(context: Context) {
        val events = eventQueue(context)
        val kept = JSONArray()
        for (i in 0 until events.length()) {
            val event = events.optJSONObject(i)
            if (event?.optString("action") != "debug_snapshot") kept.put(events.get(i))
        }
        saveRateQueue(context, kept, true)
    }

    /** Sends the pending batch, over the physical network first; true when nothing is left to send. */
    @Synchronized
    fun flush(context: Context): Boolean {
        val params = AccountStore.loadParams(context)
        // Params decide when present, and a missing flag counts as allowed; without params the
        // stored consent decides. Only an explicit false drops snapshots, and other events are
        // still sent.
        val allowed: Boolean? = if (params != null) params.ratesAllowed ?: true else AccountStore.ratesConsent(context)
        if (allowed == false) dropSnapshots(context)
        val payload = pendingPayload(context) ?: return true
        // Without an install token nothing is sent and the queue stays as it is.
        val token = AccountStore.loadInstallToken(context) ?: return false
        val network = AppUtils.physicalNetwork(context)
        // When a physical network exists, the first client opens connections through that network
        // directly.
        val client = if (network == null) {
            null
        } else {
            ControlPlaneClient(
                RATES_BASE_URL.trimEnd('/'),
                Base64.decode(RATES_PIN),
                { url: java.net.URL -> network.openConnection(url) }, null, null, null, 56,
            )
        }
        // When there is no physical network or that attempt returns null, a second client with
        // default connections tries the same payload.
        val ack = client?.fetchRates(token, payload)
            ?: ControlPlaneClient(RATES_BASE_URL.trimEnd('/'), Base64.decode(RATES_PIN), null, null, null, null, 60).fetchRates(token, payload)
        return settleAck(context, payload, ack)
    }
}

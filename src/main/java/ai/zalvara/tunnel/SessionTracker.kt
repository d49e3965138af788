package ai.zalvara.tunnel

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.SystemClock
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID
import kotlin.math.abs

/**
 * Per-session logging for the tunnel, kept in SharedPreferences.
 *
 * A process kill lets no handler run, so the end of a session can't always be recorded when it
 * happens. Instead a durable session-START marker (time, mode, boot time, build) is written, and a
 * START left without an END is resolved later into an end record with the best reason we can infer.
 * Ended sessions go into a recent ring and into a pending batch that is queued for sending.
 */
object SessionTracker {

  /** Reasons that count toward the cumulative kill count. */
  val killReasons = setOf("killed", "signal", "lmk", "crash", "anr", "excessive")

  // Reasons mapped from Android's process exit record.
  private val notableReasons = setOf("crash", "anr", "lmk", "excessive", "user-forced", "permission", "signal")

  /** Record a session starting, unless a start is already pending, so a later death can be paired
   * to it. Also stamps the mode, the current boot time and the build. */
  fun recordSessionStart(context: TunnelService, mode: String) {
    val now = System.currentTimeMillis() / 1000
    synchronized(this) {
      val p = context.getSharedPreferences("tunnel", Context.MODE_PRIVATE)
      // This returns from the whole function, so the earliest pending start is kept and a repeated
      // start does not reset the session's start time.
      if (p.contains("session.start")) return // a start is already pending
      // Boot time as wall-clock seconds minus uptime stays the same for one boot. For example, now
      // 10000 with uptime 4000 s gives boot 6000. A later value far from it means the device
      // rebooted.
      val boot = now - SystemClock.elapsedRealtime() / 1000
      p.edit().putString("session.start",
        JSONObject().put("at", now).put("mode", mode).put("boot", boot)
          .put("build", "125002033").toString()).commit()
    }
  }

  /** Record a session ending: bump the cumulative kill count (for kill-class reasons), clear the
   * pending start, and append the end to the recent ring and the unsent batch (30 entries each). */
  fun recordSessionEnd(context: Context, end: LogEntry) {
    val p = context.getSharedPreferences("tunnel", Context.MODE_PRIVATE)
    // commit() writes synchronously. The count, the cleared start and both lists land together,
    // and each list keeps only the newest 30.
    p.edit()
      .putInt("session.killCount", p.getInt("session.killCount", 0) + if (end.reason in killReasons) 1 else 0)
      .remove("session.start")
      .putString("session.ring", writeSessions((readSessions(context, "session.ring") + end).takeLast(30)))
      .putString("session.pending", writeSessions((readSessions(context, "session.pending") + end).takeLast(30)))
      .commit()
  }

  fun readSessions(context: Context, key: String): List<LogEntry> {
    val raw = context.getSharedPreferences("tunnel", Context.MODE_PRIVATE).getString(key, null) ?: return emptyList()
    // Any malformed entry throws, and then the whole list reads as empty, not just that entry.
    return runCatching {
      val arr = JSONArray(raw)
      (0 until arr.length()).map { i ->
        val o = arr.getJSONObject(i)
        LogEntry(
          o.getLong("at"), o.getString("reason"), o.getString("mode"), o.getLong("seconds"),
          if (o.has("linkSeconds")) o.getLong("linkSeconds") else null,
          // A stored entry must carry a valid UUID; mint one when it is missing or malformed.
          o.optString("eventId").takeIf { runCatching { UUID.fromString(it) }.isSuccess }
            ?: UUID.randomUUID().toString(),
        )
      }
    }.getOrDefault(emptyList())
  }

  fun writeSessions(list: List<LogEntry>): String =
    JSONArray().apply {
      list.forEach { s ->
        put(
          JSONObject().put("at", s.at).put("reason", s.reason).put("mode", s.mode)
            .put("seconds", s.seconds)
            .put("eventId", s.eventId)
            .apply { s.linkSeconds?.let { put("linkSeconds", it) } },
        )
      }
    }.toString()

  /** End the session in flight now with [reason]. No-op if no session started. */
  fun endSession(context: Context, reason: String) {
    val now = System.currentTimeMillis() / 1000
    synchronized(this) {
      val s = readSessionStart(context)
      // A negative duration, from the clock moving backwards, is clamped to 0.
      if (s != null) recordSessionEnd(context, LogEntry(now, reason, s.mode,
        maxOf(0L, now - s.at), linkUptime(context, now)))
    }
  }

  /** Serialize one recorded end for the queue, attaching the connectivity we can observe now (the
   * path host and transport, the network type, the network key and the device Wi-Fi facts). */
  fun sessionToJson(context: Context, s: LogEntry): JSONObject = JSONObject()
    .put("action", "session_end").put("detail", s.fileName())
    .put("eventId", s.eventId)
    .apply { s.linkSeconds?.let { put("linkSeconds", it) } }
    .apply { pathHost(context)?.let { put("host", it) } }
    .apply { pathTransport(context)?.let { put("transport", it) } }
    .put("netType", run {
      val cm = context.getSystemService(ConnectivityManager::class.java) ?: return@run "unknown"
      // With no active network, the type also comes from fallbackNetType.
      val net = cm.activeNetwork ?: return@run fallbackNetType(cm)
      val caps = cm.getNetworkCapabilities(net)
      when {
        caps == null -> "unknown"
        // On a VPN network, the type comes from fallbackNetType rather than from the VPN's own
        // transports.
        caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> fallbackNetType(cm)
        caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
        caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
        else -> "unknown"
      }
    })
    .put("networkKey", AppUtils.networkKey(context))
    .apply { TunnelHelpers.mergeFacts(this, TunnelHelpers.parseFacts(context.lockedPrefs().getString("wifi.facts", null))) }

  /** The termination reason Android recorded for this process death, if it happened at/after [since]
   * (epoch seconds) and is one we map. */
  fun processExitReason(context: Context, since: Long): String? {
    // The exit-reason API needs Android 11 (R). Older devices fall back to other reasons.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return null
    return runCatching {
      val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
      // Only the 8 most recent exit records are read. The first one at or after the start,
      // compared in seconds, is used.
      val exit = am.getHistoricalProcessExitReasons(context.packageName, 0, 8)
        .firstOrNull { it.timestamp / 1000 >= since } ?: return@runCatching null
      when (exit.reason) {
        ApplicationExitInfo.REASON_USER_REQUESTED, ApplicationExitInfo.REASON_USER_STOPPED -> "user-forced"
        ApplicationExitInfo.REASON_LOW_MEMORY -> "lmk"
        ApplicationExitInfo.REASON_CRASH, ApplicationExitInfo.REASON_CRASH_NATIVE -> "crash"
        ApplicationExitInfo.REASON_ANR -> "anr"
        ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE -> "excessive"
        ApplicationExitInfo.REASON_PERMISSION_CHANGE -> "permission"
        ApplicationExitInfo.REASON_SIGNALED -> "signal"
        else -> null // other reasons are not mapped
      }
    }.getOrNull()
  }

  fun readSessionStart(context: Context): Stamp? =
    context.getSharedPreferences("tunnel", Context.MODE_PRIVATE).getString("session.start", null)?.let {
      runCatching { val j = JSONObject(it)
        // A blank or missing mode becomes "unknown". Boot and build stay null when absent, which
        // skips the checks that use them.
        Stamp(j.getLong("at"), if (j.has("boot")) j.getLong("boot") else null,
          j.optString("mode").ifBlank { "unknown" }, if (j.has("build")) j.optString("build") else null) }.getOrNull()
    }

  /** Resolve a pending session start, if any, into an end record, then queue the pending session
   * ends for sending. [status] is the claimed end time (epoch seconds), if known. */
  fun flushPending(context: Context, status: Long?) {
    val nowSec = System.currentTimeMillis() / 1000
    synchronized(this) {
      val p = context.getSharedPreferences("tunnel", Context.MODE_PRIVATE)
      // The orphan is resolved before the pending batch is read, so its end record goes out in
      // this same send.
      if (p.contains("session.start")) {
        finishSession(context, status, nowSec)
      }
      val pending = readSessions(context, "session.pending")
      if (pending.isNotEmpty()) {
        val qSent = RatesQueue.addEvents(
          context,
          ArrayList(pending.map { sessionToJson(context, it) }), // built at queue time, so the current network is embedded
          { it.remove("session.pending") },
        )
        if (qSent) {
          pending.size
        }
      }
    }
  }

  // Resolve an orphan start into an end record. The reason comes from boot drift (reboot), a build
  // change (replaced), Android's exit record, or else "killed".
  @Synchronized
  fun finishSession(context: Context, status: Long?, nowSec: Long) {
    // This takes the same lock as flushPending's synchronized block. The lock is reentrant, so the
    // nested call is fine. An unreadable start returns here.
    val s = readSessionStart(context) ?: return // no orphan in flight
    // A claimed end before this session's start is ignored in favour of now.
    val endClaimed = if (status != null && status >= s.at) status else nowSec
    val nowBoot = nowSec - SystemClock.elapsedRealtime() / 1000
    val exitReason = processExitReason(context, s.at)
    val reason = when {
      // A drift of more than 90 s counts as a reboot, which leaves room for rounding and small
      // wall-clock changes. A reboot is checked before a build change, so it wins.
      s.boot != null && abs(nowBoot - s.boot) > 90 -> "rebooted"
      s.build != null && s.build.isNotEmpty() && s.build != "125002033" -> "replaced"
      else -> exitReason ?: "killed"
    }
    // After a reboot that happened within the session, the session ended no later than the boot.
    val died = if (reason == "rebooted" && nowBoot >= s.at) minOf(endClaimed, nowBoot) else endClaimed
    recordSessionEnd(
      context,
      LogEntry(died, reason, s.mode, maxOf(0L, died - s.at), linkUptime(context, nowSec)),
    )
  }
}

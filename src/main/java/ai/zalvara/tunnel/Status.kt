package ai.zalvara.tunnel

import android.content.ComponentName
import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.SystemClock
import android.service.quicksettings.TileService
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * What the tile, widget, and activity believe the client to be, kept in one
 * place so no surface has to poll the service or guess.
 */
object Status {

    private const val PREFS = "tunnel"
    private const val KEY_RUNNING = "running"
    private const val KEY_ERROR = "lastError"
    private const val KEY_NOTE = "note"
    private const val KEY_RUNNING_AT = "runningAt"
    private const val KEY_DOMAINS = "routedDomains"
    private const val KEY_PREFIXES = "routedPrefixes"
    private const val KEY_USER_STOPPED_AT = "userStoppedAt"
    private const val KEY_STOP_REASON = "stopReason"

    /** How long after a user stop that stop still counts as a quick toggle. */
    const val QUICK_TOGGLE_MS = 15_000L

    /** How long a session may go without a link-up reading before the
     *  link reading treats its grace as expired. */
    const val GRACE_MS = 60_000L

    internal fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Drops the per-session notes, stop marks, intent and restore line. */
    fun clearSessionShadows(context: Context) {
        // Leaves the running flag, error, note and routing counts in place; only the per-session
        // readings are dropped.
        prefs(context).edit()
            .remove(KEY_SWITCH_NOTE)
            .remove(KEY_STOP_REASON)
            .remove(KEY_USER_STOPPED_AT)
            .remove(KEY_AUTO_SWITCHED)
            .remove(KEY_INTENT)
            .remove(KEY_LAST_RESTORE)
            .apply()
    }

    fun publish(context: Context, running: Boolean) {
        val editor = prefs(context)
            .edit()
            .putBoolean(KEY_RUNNING, running)
        // Only a start stamps the session time. Elapsed realtime keeps the age correct across
        // wall-clock changes, but it restarts from zero at boot.
        if (running) editor.putLong(KEY_RUNNING_AT, SystemClock.elapsedRealtime())
        // apply() updates the in-memory copy at once and writes to disk later, so reads that
        // follow in this process already see the flag.
        editor.apply()
        // Any earlier vantage verdict belongs to a previous session.
        VantageSignal.clear(context)
        // A start that came up wipes the previous failure; otherwise a later orderly stop would
        // read as FAILED instead of OFF.
        if (running) clearError(context)
        requestTileUpdate(context)
    }

    fun publishError(context: Context, message: String) {
        prefs(context).edit().putString(KEY_ERROR, message).apply()
        requestTileUpdate(context)
    }

    fun clearError(context: Context) {
        prefs(context).edit().remove(KEY_ERROR).apply()
    }

    /** Transient setup guidance - a permission result that needs acting on. */
    fun publishNote(context: Context, message: String) {
        prefs(context).edit().putString(KEY_NOTE, message).apply()
        requestTileUpdate(context)
    }

    fun note(context: Context): String? = prefs(context).getString(KEY_NOTE, null)

    fun clearNote(context: Context) {
        prefs(context).edit().remove(KEY_NOTE).apply()
    }

    /**
     * How many domains and prefixes the installed routing actually covers,
     * so the client can show it without triggering anything.
     */
    fun publishRouting(context: Context, domains: Int, prefixes: Int) {
        prefs(context).edit()
            .putInt(KEY_DOMAINS, domains)
            .putInt(KEY_PREFIXES, prefixes)
            .apply()
        refreshSurfaces(context)
    }

    fun routedDomains(context: Context): Int =
        prefs(context).getInt(KEY_DOMAINS, 0)

    fun routedPrefixes(context: Context): Int =
        prefs(context).getInt(KEY_PREFIXES, 0)

    fun clearRouting(context: Context) {
        prefs(context).edit().remove(KEY_DOMAINS).remove(KEY_PREFIXES).apply()
    }

    /**
     * Ask Android directly instead of trusting the flag alone: a flag left
     * set by a session that ended without an orderly stop would otherwise
     * report a tunnel that no longer exists. Confirms via the live service
     * first.
     */
    fun isRunning(context: Context): Boolean {
        // The in-process service is the strongest signal and needs no preference read.
        if (TunnelService.isRunning) return true
        val flag = prefs(context).getBoolean(KEY_RUNNING, false)
        // A cleared flag is believed without asking the system.
        if (!flag) return false
        // The flag alone may be stale, so only a VPN transport keeps it.
        if (hasVpnTransport(context)) return true
        // Clearing the stale flag means the next read stops at the flag check instead of querying
        // connectivity again.
        prefs(context).edit().putBoolean(KEY_RUNNING, false).apply()
        return false
    }

    private fun hasVpnTransport(context: Context): Boolean =
        try {
            val cm = context.getSystemService(ConnectivityManager::class.java)
            // Any network with the VPN transport is enough to keep the flag.
            cm.allNetworks.any { network ->
                cm.getNetworkCapabilities(network)
                    ?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true
            }
        } catch (e: Throwable) {
            // Without the capability signal there is nothing to
            // correct the flag against.
            false
        }

    /** Elapsed-realtime millis when the current session came up, 0 when off. */
    fun runningSince(context: Context): Long =
        prefs(context).getLong(KEY_RUNNING_AT, 0L)

    /** Record that the user asked for the tunnel to come down. */
    fun markUserStopped(context: Context) {
        prefs(context).edit().putLong(KEY_USER_STOPPED_AT, SystemClock.elapsedRealtime()).apply()
    }

    /** True when the previous stop was the user's own and happened within [windowMs]. */
    fun isQuickToggle(context: Context, windowMs: Long = QUICK_TOGGLE_MS): Boolean {
        val at = prefs(context).getLong(KEY_USER_STOPPED_AT, 0L)
        // A stored 0 means no mark. With the 15_000 window, a stop at 100_000 read at 110_000
        // gives 10_000, a quick toggle; read at 120_000 it gives 20_000, not one. A negative
        // difference, as after a reboot resets elapsed time, also counts as not.
        return withinQuickToggle(SystemClock.elapsedRealtime(), at, windowMs)
    }

    /** Consume a user-stop mark explicitly. */
    fun suppressQuickToggle(context: Context) {
        prefs(context).edit().remove(KEY_USER_STOPPED_AT).apply()
    }

    /** Raw reading for the auditor to report. 0 when no user stop is marked. */
    fun lastUserStoppedAt(context: Context): Long = prefs(context).getLong(KEY_USER_STOPPED_AT, 0L)

    /** Why the tunnel last stopped, prefixed with the time it was recorded. */
    fun publishStopReason(context: Context, reason: String) {
        // The stamp is wall-clock time of day in the device's zone, with no date. Locale.US keeps
        // the digits ASCII whatever the user's locale.
        prefs(context).edit().putString(KEY_STOP_REASON, "${stamp()} $reason").apply()
    }

    fun clearStopReason(context: Context) {
        prefs(context).edit().remove(KEY_STOP_REASON).apply()
    }

    fun stopReason(context: Context): String? = prefs(context).getString(KEY_STOP_REASON, null)

    private fun stamp(): String =
        SimpleDateFormat("HH:mm:ss", Locale.US).format(Date(System.currentTimeMillis()))

    /*
     * Whether the user last wanted the tunnel on, so a later start can tell
     * a wanted tunnel from one nobody asked for.
     */
    private const val KEY_INTENT = "intentOn"

    fun rememberIntent(context: Context, on: Boolean) {
        prefs(context).edit().putBoolean(KEY_INTENT, on).apply()
    }

    fun intendedOn(context: Context): Boolean = prefs(context).getBoolean(KEY_INTENT, false)

    /*
     * What the last return to the home network actually did, stamped with
     * the time, so it is in view.
     */
    private const val KEY_LAST_RESTORE = "lastRestore"

    fun publishRestore(context: Context, line: String) {
        prefs(context).edit().putString(KEY_LAST_RESTORE, "${stamp()} $line").apply()
    }

    fun lastRestore(context: Context): String? = prefs(context).getString(KEY_LAST_RESTORE, null)

    /*
     * What was done about a reconciler switch, stamped with the time.
     */
    private const val KEY_SWITCH_NOTE = "switchNote"

    fun publishSwitchNote(context: Context, text: String) {
        // Same HH:mm:ss form as stamp().
        val at = java.text.SimpleDateFormat("HH:mm:ss", java.util.Locale.US)
            .format(java.util.Date())
        prefs(context).edit().putString(KEY_SWITCH_NOTE, "$at $text").apply()
    }

    fun switchNote(context: Context): String? = prefs(context).getString(KEY_SWITCH_NOTE, null)

    /*
     * Whether the reconciler's automatic switch fired.
     */
    private const val KEY_AUTO_SWITCHED = "autoSwitched"

    fun publishAutoSwitched(context: Context, fired: Boolean) {
        prefs(context).edit().putBoolean(KEY_AUTO_SWITCHED, fired).apply()
    }

    fun autoSwitched(context: Context): Boolean = prefs(context).getBoolean(KEY_AUTO_SWITCHED, false)

    /**
     * The client's own observation of the link, reduced to facts with their
     * ages and nothing else.
     */
    fun linkReading(context: Context): LinkReading {
        // A stored 0 means no session was stamped, so the age is null rather than the whole time
        // since boot.
        val sessionAgeMs = runningSince(context).takeIf { it != 0L }
            ?.let { SystemClock.elapsedRealtime() - it }
        val lastUpAt = LinkSignal.lastUpAt(context)
        // LinkSignal times are compared as epoch seconds, so staleness has one-second resolution:
        // a link-up 40 s ago gives 40_000 ms.
        return LinkReading.of(
            LinkSignal.current(context),
            sessionAgeMs,
            lastUpAt?.let {
                (System.currentTimeMillis() / 1000 - it) * 1000
            },
            GRACE_MS,
        )
    }

    /** The single reading every surface uses to say what the client is. */
    fun surfaceState(context: Context): TunnelState =
        TunnelState.of(
            session = if (isRunning(context)) Session.RUNNING else Session.OFF,
            link = linkReading(context),
            vantage = VantageSignal.current(context),
            error = lastError(context),
        )

    /**
     * The one place a surface's refresh decision is made, so the rule cannot
     * drift between them.
     */
    fun surfaceExpiresIn(context: Context, state: TunnelState): Long? {
        val sessionStart = runningSince(context).takeIf { it != 0L }
        // Wall-clock seconds, matching the LinkSignal stamps. linkAgeSeconds stays in seconds
        // while the time since link-up is scaled to ms.
        val nowWall = System.currentTimeMillis() / 1000
        return state.expiresIn(
            sessionAgeMs = sessionStart?.let { SystemClock.elapsedRealtime() - it },
            graceMs = GRACE_MS,
            linkAgeSeconds = LinkSignal.writtenAt(context)?.let { nowWall - it },
            sinceLinkWasUpMs = LinkSignal.lastUpAt(context)?.let { nowWall - it }?.times(1000),
        )
    }

    /**
     * Reads the same file as prefs().
     */
    fun lastError(context: Context): String? =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_ERROR, null)

    private fun requestTileUpdate(context: Context) {
        refreshSurfaces(context)
    }

    /**
     * Every surface that shows the state, in one place, so no caller can
     * update the tile and forget the widget.
     */
    fun refreshSurfaces(context: Context) {
        // A failure is swallowed per tile so the widget below is still refreshed.
        for (tile in listOf(TunnelTileService::class.java)) {
            try {
                TileService.requestListeningState(
                    context,
                    ComponentName(context, tile),
                )
            } catch (e: Throwable) {
                // The tile refreshes when shown anyway
            }
        }
        try {
            TunnelWidgetProvider.refresh(context)
        } catch (e: Throwable) {
            // Widget refresh is best-effort.
        }
    }

    /**
     * Whether a user stop at [stoppedAtElapsedMs] lies within [windowMs] of
     * [nowElapsedMs]. Pure so the timing rule can be tested without a device.
     */
    fun withinQuickToggle(
        nowElapsedMs: Long,
        stoppedAtElapsedMs: Long,
        windowMs: Long = QUICK_TOGGLE_MS,
    ): Boolean =
        stoppedAtElapsedMs != 0L &&
            nowElapsedMs - stoppedAtElapsedMs in 0..windowMs
}

package ai.zalvara.tunnel

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

/**
 * Decides when to ask for the notification permission: only once, and only
 * after the tunnel has been up and the app has been launched often enough.
 */
object NoticePrompt {

    /**
     * Shares the file with NoticeMemory, so these keys must not clash with its keys and are wiped
     * by its clear().
     */
    private const val PREFS = "notices"
    private const val KEY_LAUNCHES = "launches"
    private const val KEY_HAS_BEEN_UP = "hasBeenUp"
    private const val KEY_ASKED = "asked"
    private const val KEY_LAST_RUN = "lastRun"

    private const val LAUNCHES_BEFORE_ASKING = 2
    /**
     * Passed to requestPermissions; the permission result comes back tagged with this code.
     */
    const val REQUEST_CODE = 0x12C1

    private fun prefs(context: Context) =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Counts one more launch. */
    fun noteLaunch(context: Context) {
        // Read and write are separate steps, so two overlapping calls can count only one launch.
        prefs(context).edit().putInt(KEY_LAUNCHES, prefs(context).getInt(KEY_LAUNCHES, 0) + 1)
            .apply()
    }

    /** Remembers that the tunnel has been up at least once. */
    fun noteLinkUp(context: Context) {
        if (prefs(context).getBoolean(KEY_HAS_BEEN_UP, false)) return
        prefs(context).edit().putBoolean(KEY_HAS_BEEN_UP, true).apply()
    }

    /**
     * Records the last worker run for the panel: either "nothing" or the
     * notices it fit, joined in order, e.g. "support+release+days7".
     */
    fun noteRun(context: Context, decision: Notices.Decision) {
        // Silent wins: "nothing" even if other fields are set. A decision that is not silent but
        // matches nothing gives an empty string.
        val fits = if (decision.silent) "nothing" else listOfNotNull(
            "support".takeIf { decision.support },
            "release".takeIf { decision.releaseBuild != null },
            "days${decision.daysThreshold}".takeIf { decision.daysThreshold != null },
        ).joinToString("+")
        prefs(context).edit().putString(KEY_LAST_RUN, fits).apply()
    }

    /** The permission state and the last worker run, for the panel. */
    fun panelLine(context: Context): String {
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older devices never ask.
        val state = if (Build.VERSION.SDK_INT < 33) "n/a" else {
            val granted = PackageManager.PERMISSION_GRANTED ==
                ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
            when {
                granted -> "granted"
                // Asked but not granted reads as "denied", including a dialog that was dismissed.
                prefs(context).getBoolean(KEY_ASKED, false) -> "denied"
                earned(context) -> "asking"
                else -> "waiting"
            }
        }
        // "—" until the first worker run.
        val last = prefs(context).getString(KEY_LAST_RUN, "—")
        return "$state, last run $last"
    }

    /**
     * Requests the permission if not granted and earned; the ask is recorded
     * first so it happens only once.
     */
    fun askIfEarned(activity: Activity) {
        if (Build.VERSION.SDK_INT < 33) return
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS)
            == PackageManager.PERMISSION_GRANTED
        ) return
        if (!earned(activity)) return

        // Stored before the request so a repeat call, or a restart before the result, never asks
        // twice.
        prefs(activity).edit().putBoolean(KEY_ASKED, true).apply()
        ActivityCompat.requestPermissions(
            activity,
            arrayOf(Manifest.permission.POST_NOTIFICATIONS),
            REQUEST_CODE,
        )
    }

    private fun earned(context: Context): Boolean {
        val p = prefs(context)
        // Once asked, this stays false for good, so panelLine never shows "asking" again.
        return !p.getBoolean(KEY_ASKED, false) &&
            p.getBoolean(KEY_HAS_BEEN_UP, false) &&
            p.getInt(KEY_LAUNCHES, 0) >= LAUNCHES_BEFORE_ASKING
    }
}

package ai.zalvara.tunnel

import android.content.Context

/**
 * The exit's answer to "is this exit ours" as the rest of the app reads it, kept in the status
 * prefs beside [LinkSignal].
 */
object VantageSignal {

    const val OURS = "vantage.ours"
    const val SOURCE = "vantage.src"
    const val EXHAUSTED = "vantage.exhausted"
    const val SESSION = "vantage.session"

    /** The last check; no verdict reads as unknown, never as "not ours". */
    fun current(context: Context): VantageCheck {
        val prefs = Status.prefs(context)
        val ours = when (prefs.getString(OURS, null)) {
            "1" -> true
            "0" -> false
            else -> null
        }
        return VantageCheck(prefs.getString(SOURCE, null), ours, prefs.getBoolean(EXHAUSTED, false))
    }

    fun clear(context: Context) {
        Status.prefs(context).edit()
            .remove(OURS).remove(SOURCE).remove(EXHAUSTED).remove(SESSION)
            .apply()
    }
}

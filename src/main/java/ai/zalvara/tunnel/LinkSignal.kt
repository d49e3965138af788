package ai.zalvara.tunnel

import android.content.Context

/**
 * The tunnel's live reachability as the rest of the app reads it, kept in the status prefs.
 */
object LinkSignal {

    const val UP = "link.up"
    const val AT = "link.at"
    const val UP_AT = "link.upAt"
    const val TRAFFIC = "link.traffic"

    /** A verdict older than this many seconds reads as unknown rather than going stale. */
    const val STALE_AFTER_SECONDS = 15L

    /**
     * Record what the probe just found, stamped with the current time in epoch seconds. The
     * up-time is only rewritten when the verdict is up.
     */
    fun publish(context: Context, up: Boolean, traffic: String) {
        // AT and UP_AT take this same stamp, so right after an up verdict lastUpAt equals
        // writtenAt.
        val at = (System.currentTimeMillis() / 1000).toString()
        val editor = Status.prefs(context).edit()
            .putString(UP, if (up) "1" else "0")
            .putString(AT, at)
            .putString(TRAFFIC, traffic)

        if (up) {
            editor.putString(UP_AT, at)
            // The first up reading starts the path's link time (savePath clears it) and the
            // session's online time (a start clears it).
            val prefs = Status.prefs(context)
            if (!prefs.contains("link.upSince")) editor.putString("link.upSince", at)
            if (!prefs.contains("link.onlineSince")) editor.putString("link.onlineSince", at)
        }
        editor.apply()
    }

    /** The current verdict, or null — a null reads as "n/a", not "down". */
    fun current(context: Context, nowSeconds: Long = System.currentTimeMillis() / 1000): Boolean? {
        val prefs = Status.prefs(context)
        return read(prefs.getString(UP, null), prefs.getString(AT, null), nowSeconds)
    }

    /** The verdict with its staleness decided, split out from the prefs read. */
    fun read(up: String?, at: String?, nowSeconds: Long): Boolean? {
        val written = at?.toLongOrNull() ?: return null
        // Written at 1000: at 1015 the verdict still holds, at 1016 it reads null. A clock set
        // back makes the gap negative, which still reads as fresh.
        if (nowSeconds - written > STALE_AFTER_SECONDS) {
            return null
        }
        // Any other stored value reads as unknown rather than down.
        return when (up) {
            "1" -> true
            "0" -> false
            else -> null
        }
    }

    /** When anything was last written, whatever it said; null before the first write. */
    fun writtenAt(context: Context): Long? =
        Status.prefs(context).getString(AT, null)?.toLongOrNull()

    /** The last time the tunnel was published as up. */
    fun lastUpAt(context: Context): Long? =
        Status.prefs(context).getString(UP_AT, null)?.toLongOrNull()

    fun traffic(context: Context): String? =
        Status.prefs(context).getString(TRAFFIC, null)

    /**
     * UP_AT goes too, so lastUpAt reads null until the next up verdict.
     */
    fun clear(context: Context) {
        Status.prefs(context).edit()
            .remove(UP)
            .remove(AT)
            .remove(UP_AT)
            .remove(TRAFFIC)
            .apply()
    }
}

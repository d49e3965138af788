package ai.zalvara.tunnel

import android.content.Context
import android.content.SharedPreferences

/**
 * The notice baselines: what this device has already seen, kept in their own
 * prefs file apart from Status.prefs.
 */
object NoticeMemory {

    private const val PREFS = "notices"
    private const val KEY_REPLIES = "replies"
    private const val KEY_BROADCASTS = "broadcasts"
    private const val KEY_RELEASE = "release"
    private const val KEY_DAYS = "days"

    data class Seen(
        val replies: Int,
        val broadcasts: Int,
        val releaseBuild: String?,
        val daysThreshold: Int?,
    )

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** An absent counter reads as 0; an absent or zero days threshold reads as null. */
    fun seen(context: Context): Seen {
        val p = prefs(context)
        return Seen(
            replies = p.getInt(KEY_REPLIES, 0),
            broadcasts = p.getInt(KEY_BROADCASTS, 0),
            releaseBuild = p.getString(KEY_RELEASE, null),
            daysThreshold = p.getInt(KEY_DAYS, 0).takeIf { it > 0 },
        )
    }

    /** Stores the counters of the answer and whatever the decision matched. */
    fun record(
        context: Context,
        answer: Notices.NoticeAnswer,
        decision: Notices.Decision,
        nowSeconds: Long,
    ) {
        val editor = prefs(context).edit()
            .putInt(KEY_REPLIES, answer.replies)
            .putInt(KEY_BROADCASTS, answer.broadcasts)
        // A null match leaves the earlier stored value in place instead of erasing it.
        decision.releaseBuild?.let { editor.putString(KEY_RELEASE, it) }
        decision.daysThreshold?.let { editor.putInt(KEY_DAYS, it) }

        // A watermark further off than the first day threshold re-arms the days notices.
        answer.until?.let { until ->
            if ((until - nowSeconds) / 86_400.0 > Notices.DAY_THRESHOLDS.first()) {
                // Days are fractional, e.g. 36 hours ahead is 1.5. This remove comes after the put
                // above in the same edit, so it also drops a threshold just matched.
                editor.remove(KEY_DAYS)
            }
        }
        editor.apply()
    }

    /** Wipes the whole notices prefs file. */
    fun clear(context: Context) {
        // NoticePrompt uses the same "notices" file, so this also wipes its launch count,
        // hasBeenUp and asked flags.
        prefs(context).edit().clear().apply()
    }
}

package ai.zalvara.tunnel

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit
import org.json.JSONException
import org.json.JSONObject

object Notices {

    private const val WORK_NAME = "notices"
    const val CHANNEL_SUPPORT = "notices_support"
    const val CHANNEL_RELEASE = "notices_release"
    const val CHANNEL_DAYS = "notices_days"

    /* Fixed per channel: a new post of the same notice replaces the previous
     * notification, so the tray never collects duplicates. */
    private const val ID_SUPPORT = 2
    private const val ID_RELEASE = 3
    private const val ID_DAYS = 4

    /**
     * Notice destinations carried in the tap intent.
     */
    const val EXTRA_DESTINATION = "ai.zalvara.tunnel.NOTICE"
    const val DESTINATION_SUPPORT = "support"
    const val DESTINATION_ACCOUNT = "days"
    const val DESTINATION_UPDATE = "update"

    /** Days-left thresholds, checked in this order. */
    val DAY_THRESHOLDS = intArrayOf(7, 3, 1)

    private const val TAG = "Notices"

    /**
     * Enqueues the periodic notice check. KEEP: an already scheduled check
     * stays as it is.
     */
    fun schedule(context: Context) {
        // Fifteen minutes is the shortest interval WorkManager allows for periodic work.
        val request = PeriodicWorkRequest.Builder(NoticeWorker::class.java, 15, TimeUnit.MINUTES)
            .setConstraints(
                Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
            )
            .build()
        WorkManager.getInstance(context)
            .enqueueUniquePeriodicWork(WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, request)
    }

    /**
     * The verdict decide() reached.
     *
     * [releaseBuild] is the offered build, or null: only offers the in-app
     * update would install are noticed.
     */
    data class Decision(
        val support: Boolean,
        val releaseBuild: String?,
        val daysThreshold: Int?
    ) {
        val silent: Boolean get() = !support && releaseBuild == null && daysThreshold == null
    }

    /**
     * The server answer boiled down to what this check needs:
     * `{"update": {...}|null, "expiresAt": unix, "plusUntil": unix,
     *   "replies": N, "broadcasts": M}`.
     *
     * A raised count is news.
     */
    data class NoticeAnswer(
        val replies: Int,
        val broadcasts: Int,
        val buildNumber: String?,
        /** max(expiresAt, plusUntil), null when neither is set. */
        val until: Long?
    ) {
        companion object {
            /**
             * Malformed JSON throws. Missing fields only fall back to their defaults.
             */
            @Throws(JSONException::class)
            fun parse(payload: String): NoticeAnswer {
                val j = JSONObject(payload)
                val u = j.optJSONObject("update")
                val expires = j.optLong("expiresAt", 0L)
                val plusUntil = j.optLong("plusUntil", 0L)
                return NoticeAnswer(
                    replies = j.optInt("replies", 0).coerceAtLeast(0),
                    broadcasts = j.optInt("broadcasts", 0).coerceAtLeast(0),
                    buildNumber = u?.optString("buildNumber")?.takeIf { it.isNotBlank() },
                    until = maxOf(expires, plusUntil).takeIf { it > 0L }
                )
            }
        }
    }

    /**
     * The decision, as data; posting it is left to announce().
     */
    fun decide(
        answer: NoticeAnswer,
        seen: NoticeMemory.Seen,
        ownVersionCode: Int,
        offersInAppUpdate: Boolean,
        nowSeconds: Long
    ): Decision = Decision(
        support = answer.replies > seen.replies || answer.broadcasts > seen.broadcasts,
        releaseBuild = answer.buildNumber?.takeIf {
            // A build number that is not numeric, or not above this install's version code, is
            // never noticed. One equal to the last seen build is not posted again.
            offersInAppUpdate &&
            it.toLongOrNull().let { build -> build != null && build > ownVersionCode } &&
            it != seen.releaseBuild
        },
        daysThreshold = daysDue(answer.until, nowSeconds, seen.daysThreshold)
    )

    /**
     * The first crossed threshold below the one already warned about, null
     * otherwise. An expiry a day or more in the past posts nothing.
     */
    fun daysDue(until: Long?, nowSeconds: Long, alreadyWarned: Int?): Int? {
        val until = until ?: return null
        if (until <= 0) return null
        // Division in Double keeps partial days, so 0.5 days left still falls under the 1-day
        // threshold instead of truncating.
        val daysLeft = (until - nowSeconds) / 86_400.0
        // An expiry less than a day past still gives a negative daysLeft, which every threshold
        // passes.
        if (daysLeft <= -1) return null
        // Picks the largest threshold at or above daysLeft that is below the one already warned
        // about. With 2.5 days left it returns 7 when nothing was warned, 3 once 7 was, and null
        // once 3 was, since 1 is under 2.5.
        return DAY_THRESHOLDS.firstOrNull { it.toDouble() >= daysLeft && (alreadyWarned == null || it < alreadyWarned) }
    }

    fun announce(context: Context, decision: Decision) {
        if (decision.support) {
            post(
                context, ID_SUPPORT, CHANNEL_SUPPORT,
                R.string.push_support_reply, R.string.push_support_reply_body, DESTINATION_SUPPORT
            )
        }
        if (decision.releaseBuild != null) {
            post(context, ID_RELEASE, CHANNEL_RELEASE, R.string.push_release, R.string.push_release_body, DESTINATION_UPDATE)
        }
        if (decision.daysThreshold != null) {
            post(context, ID_DAYS, CHANNEL_DAYS, R.string.push_days, R.string.push_days_body, DESTINATION_ACCOUNT)
        }
        Log.d(
            TAG,
            "decided support=${decision.support} release=${decision.releaseBuild != null} days=${decision.daysThreshold}"
        )
    }

    /**
     * One local notice. [destination] is carried as [EXTRA_DESTINATION] in the
     * intent that opens MainActivity on tap.
     */
    private fun post(context: Context, id: Int, channel: String, titleRes: Int, bodyRes: Int, destination: String?) {
        if (!permitted(context)) return
        // Without a NotificationManager nothing is posted and no error is raised.
        val nm = context.getSystemService(NotificationManager::class.java) ?: return
        // The channel is created once, named after the first notice's title. Later posts leave an
        // existing channel untouched.
        if (nm.getNotificationChannel(channel) == null) {
            nm.createNotificationChannel(NotificationChannel(channel, context.getString(titleRes), NotificationManager.IMPORTANCE_DEFAULT))
        }
        val intent = Intent(context, MainActivity::class.java)
            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        if (destination != null) intent.putExtra(EXTRA_DESTINATION, destination)
        // The notice id doubles as the request code. Intents differing only in extras would
        // otherwise share one PendingIntent, and FLAG_UPDATE_CURRENT would let the last post's
        // destination overwrite the others'.
        val pending = PendingIntent.getActivity(
            context, id, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        nm.notify(
            id,
            Notification.Builder(context, channel)
                .setContentTitle(context.getString(R.string.push_app_name))
                .setContentText(context.getString(titleRes))
                .setStyle(
                    Notification.BigTextStyle().bigText(
                        context.getString(titleRes) + "\n" + context.getString(bodyRes)
                    )
                )
                .setSmallIcon(R.drawable.ic_tile)
                .setContentIntent(pending)
                .setAutoCancel(true)
                .build()
        )
    }

    /** Without POST_NOTIFICATIONS notices stay silent. */
    fun permitted(context: Context): Boolean {
        // POST_NOTIFICATIONS is a runtime permission only from API 33. Earlier versions need no
        // grant.
        if (Build.VERSION.SDK_INT < 33) return true
        return ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.POST_NOTIFICATIONS
        ) == PackageManager.PERMISSION_GRANTED
    }
}

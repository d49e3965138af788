/*
 * Downloads an update APK for a WorkManager job into the app's external "updates" folder, going
 * through the allowed URLs from the "urls" input and trying each over the tunnel and off-tunnel
 * routes. The current position is held in an immutable Ladder: the URL index, the routes already
 * tried on that URL and the suspect-road flag. A new copy replaces it after each failed attempt.
 * State that outlives one run sits in the "update" preferences: dl_last_url decides whether a
 * partial file may be kept, dl_road_suspect carries the route order across a stop, dl_state marks
 * final failure and dl_note records the last attempt.
 */
package ai.zalvara.tunnel

import ai.zalvara.vseti.R
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.edit
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker.Result
import androidx.work.WorkerParameters
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.net.URI
import java.net.URL

/**
 * Скачивает APK обновления, перебирая адреса-кандидаты строго по списку.
 * Каждый адрес пробуется сначала одним маршрутом (через туннель или мимо
 * него), при неудаче — другим. Если скачивание через туннель сорвалось не
 * из-за битого файла, дорога считается подозрительной, и дальше первым идёт
 * маршрут мимо туннеля.
 *
 * Итог каждой попытки (результат, маршрут и хост) пишется в dl_note.
 */
class UpdateDownloadWorker(appContext: Context, params: WorkerParameters) :
    CoroutineWorker(appContext, params) {

    /** The progress notification goes when the work ends, whatever the outcome. */
    override suspend fun doWork(): Result {
        try {
            return download()
        } finally {
            applicationContext.getSystemService(NotificationManager::class.java)?.cancel(NOTIFICATION_ID)
        }
    }

    private suspend fun download(): Result {
        val ctx = applicationContext
        // Being offline ends the job as a success rather than a retry, after wiping the saved
        // progress, suspect flag and last URL, so WorkManager does not run it again by itself.
        if (!AppUtils.isOnline(ctx)) {
            ctx.getSharedPreferences("update", Context.MODE_PRIVATE).edit {
                remove("dl_state")
                remove("dl_bytes")
                remove("dl_total")
                remove("dl_road_suspect")
                remove("dl_last_url")
            }
            return Result.success()
        }

        // Blank entries and URLs rejected by AppUtils.isAllowedUrl are dropped and the given order
        // is kept; if none are left, the job ends the same way as when offline.
        val candidates = inputData.getStringArray("urls")
            .orEmpty()
            .filterNot { it.isBlank() }
            .filter { AppUtils.isAllowedUrl(it) }
        if (candidates.isEmpty()) {
            ctx.getSharedPreferences("update", Context.MODE_PRIVATE).edit {
                remove("dl_state")
                remove("dl_bytes")
                remove("dl_total")
                remove("dl_road_suspect")
                remove("dl_last_url")
            }
            return Result.success()
        }

        // Без уведомления переднего плана скачивание всё равно идёт,
        // сбой только пишется в лог.
        runCatching { showDownloadForeground(this, buildProgressNotification(ctx, null)) }
            .exceptionOrNull()
            ?.let { Log.w("UpdateInstaller", "no foreground notification for the download: " + it.message) }

        // Without external storage the job ends as a success and leaves the preferences untouched.
        val dir = ctx.getExternalFilesDir("updates") ?: return Result.success()
        val target = File(dir, "vseti-update.apk")

        // Only the suspect flag is restored from preferences; the index and tried routes start
        // fresh, so each run begins at the first URL.
        var ladder = Ladder(
            candidates,
            0,
            emptySet<TunnelRoute>(),
            ctx.getSharedPreferences("update", Context.MODE_PRIVATE)
                .getBoolean("dl_road_suspect", false),
        )
        // Read once per run and then updated in memory after each fetch, so the partial-file check
        // below compares against the URL of the previous attempt.
        var lastUrl = ctx.getSharedPreferences(
            "update",
            Context.MODE_PRIVATE,
        ).getString("dl_last_url", null)
        while (true) {
            // Следующая попытка: текущий адрес и ещё не испробованный на нём маршрут.
            val nextUrl = ladder.urls.getOrNull(ladder.index) as String?
            val attempt = if (nextUrl == null) {
                null
            } else {
                // A suspect road gives off-tunnel then tunnel, otherwise tunnel then off-tunnel;
                // routes already in triedHere are skipped, and when both are there no attempt is
                // left on this URL.
                val first = if (ladder.roadSuspect) TunnelRoute.OFF_TUNNEL else TunnelRoute.TUNNEL
                val second = if (first == TunnelRoute.TUNNEL) TunnelRoute.OFF_TUNNEL else TunnelRoute.TUNNEL
                when {
                    !ladder.triedHere.contains(first) -> DownloadRequest(nextUrl, first)
                    !ladder.triedHere.contains(second) -> DownloadRequest(nextUrl, second)
                    else -> null
                }
            }
            // With nothing left, the state becomes "failed" and dl_last_url is dropped, so the
            // next run deletes any leftover file before its first attempt.
            if (attempt == null) {
                Log.w("UpdateInstaller", "every download path failed \u2014 the banner returns to Update")
                ctx.getSharedPreferences("update", Context.MODE_PRIVATE).edit {
                    putString("dl_state", "failed")
                    remove("dl_last_url")
                }
                val refreshBanner = { UpdateChecker.refresh(ctx) }
                // UpdateChecker.refresh is run on the main thread: directly when already on it,
                // otherwise posted to the main looper.
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    refreshBanner()
                } else {
                    Handler(Looper.getMainLooper()).post { refreshBanner() }
                }
                return Result.success()
            }

            val url = attempt.url
            // A stop before fetching keeps the file and asks for a retry, saving only the suspect
            // flag.
            if (isStopped) return retryLater(ctx, ladder)

            // Файл, начатый с другого адреса, не продолжаем.
            if ((lastUrl == null || lastUrl != url) && target.isFile) target.delete()

            val route = attempt.path
            Log.i("UpdateInstaller", "update download: $route ${hostOf(url)}")
            // Written before the fetch, so a stop during it still records which URL the file on
            // disk belongs to.
            ctx.getSharedPreferences("update", Context.MODE_PRIVATE).edit {
                putString("dl_last_url", url)
            }

            val result = withContext(Dispatchers.IO) {
                UpdateDownloader.fetch(this@UpdateDownloadWorker, ctx, attempt, target)
            }
            // A stop during the fetch discards its result; neither dl_note nor the ladder is
            // updated.
            if (isStopped) return retryLater(ctx, ladder)

            lastUrl = url
            // Parsed with URI rather than hostOf; an unparsable URL or one without a host leaves
            // the host part of the note empty.
            val host = runCatching { URI(url).host }.getOrNull() ?: ""
            val routeWord = if (route == TunnelRoute.TUNNEL) "tunnel" else "off-tunnel"
            ctx.getSharedPreferences("update", Context.MODE_PRIVATE).edit {
                putString("dl_note", "$result $routeWord $host")
            }
            // Success clears every progress key, including the suspect flag, before the file goes
            // to onDownloadVerified.
            if (result == Outcome.OK) {
                ctx.getSharedPreferences("update", Context.MODE_PRIVATE).edit {
                    remove("dl_state")
                    remove("dl_bytes")
                    remove("dl_total")
                    remove("dl_road_suspect")
                    remove("dl_last_url")
                }
                onDownloadVerified(ctx, target)
                return Result.success()
            }

            Log.w("UpdateInstaller", "update download: $result on $route ${hostOf(url)}")

            // Битый файл не оставляем на диске.
            if (result == Outcome.BAD_FILE) target.delete()

            ladder = if (result == Outcome.OK) {
                Ladder.copy(ladder, ladder.urls.size, emptySet<TunnelRoute>(), false, 8)
            } else {
                // Сбой на туннеле, если файл не битый, делает дорогу подозрительной.
                val suspect = ladder.roadSuspect ||
                    (route == TunnelRoute.TUNNEL && result != Outcome.BAD_FILE)
                val triedHere = ladder.triedHere + route
                // A bad file moves straight to the next URL without trying the other route on the
                // same one.
                if (result == Outcome.BAD_FILE || triedHere.size >= TunnelRoute.entries.size) {
                    // Битый файл или все маршруты испробованы: переходим к следующему адресу.
                    Ladder.copy(ladder, ladder.index + 1, emptySet<TunnelRoute>(), suspect, 0)
                } else {
                    Ladder.copy(ladder, 0, triedHere, suspect, 2)
                }
            }
        }
    }

    companion object {
        /** The download's progress notification. */
        const val NOTIFICATION_ID = 5

        @JvmField
        val redirectCodes: Set<Int> = setOf(301, 302, 303, 307, 308)

        /**
         * Gives an empty string when URL cannot parse the address or it has no host.
         */
        @JvmStatic
        fun hostOf(url: String): String =
            runCatching { URL(url).host }.getOrNull() ?: ""

        @JvmStatic
        fun buildProgressNotification(context: Context, percent: Int?): Notification {
            // Channels exist only from Android O. The "update" channel is created once with low
            // importance and no badge, and an existing one is left as it is.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val manager = context.getSystemService(NotificationManager::class.java)
                if (manager != null && manager.getNotificationChannel("update") == null) {
                    val channel = NotificationChannel(
                        "update",
                        context.getString(R.string.update_available),
                        NotificationManager.IMPORTANCE_LOW,
                    )
                    channel.setShowBadge(false)
                    manager.createNotificationChannel(channel)
                }
            }
            // Tapping the notification opens MainActivity. Request code 2 with FLAG_UPDATE_CURRENT
            // reuses a matching pending intent, and newer Android requires a mutability flag such
            // as FLAG_IMMUTABLE.
            val contentIntent = PendingIntent.getActivity(
                context,
                2,
                Intent(context, MainActivity::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            // A null percent shows an indeterminate bar, while 42 shows 42 of 100. Ongoing keeps
            // the user from swiping it away.
            return NotificationCompat.Builder(context, "update")
                .setContentTitle(context.getString(R.string.notif_title))
                .setContentText(context.getString(R.string.update_downloading))
                .setSmallIcon(R.drawable.ic_tile)
                .setContentIntent(contentIntent)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setOngoing(true)
                .setProgress(100, percent ?: 0, percent == null)
                .build()
        }

        // Сохраняет подозрение на дорогу до следующего запуска и просит повтор.
        @JvmStatic
        fun retryLater(context: Context, ladder: Ladder): Result {
            // The index and tried routes are not stored, so the retried run starts at the first
            // URL but keeps the route order.
            context.getSharedPreferences("update", Context.MODE_PRIVATE).edit {
                putBoolean("dl_road_suspect", ladder.roadSuspect)
            }
            return Result.retry()
        }
    }
}

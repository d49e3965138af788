package ai.zalvara.tunnel

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The periodic notice check [Notices.schedule] enqueues: asks the control plane for news
 * (/v1/notices), decides with what this install has already seen, posts what is new and
 * remembers what it posted.
 */
class NoticeWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result = checkNotices(ControlPlaneClient.fromBuildConfig())

    /** One check against [client]; a failed fetch is retried at the next period. */
    suspend fun checkNotices(client: ControlPlaneClient): Result = withContext(Dispatchers.IO) {
        val context = applicationContext
        // Without an install there is nobody to notify about.
        val token = Provisioning.installToken(context) ?: return@withContext Result.success()
        val answer = try {
            Notices.NoticeAnswer.parse(client.requestWithFailover("GET", "/v1/notices", token, null, null, null, false))
        } catch (t: Throwable) {
            Log.w("NoticeWorker", "notice check failed", t)
            return@withContext Result.retry()
        }
        val now = System.currentTimeMillis() / 1000
        val decision = Notices.decide(
            answer, NoticeMemory.seen(context), BuildConfig.VERSION_CODE, !BuildConfig.PLAY_BUILD, now,
        )
        Notices.announce(context, decision)
        // Nothing is posted while notifications are off: what was decided stays news for a later run.
        if (decision.silent || Notices.permitted(context)) NoticeMemory.record(context, answer, decision, now)
        NoticePrompt.noteRun(context, decision)
        Result.success()
    }
}

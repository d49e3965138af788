package ai.zalvara.tunnel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class DelayedStartCheck(private val activity: MainActivity) {
    /** Runs the check off the main thread and, when it says so, posts the follow-up on the UI thread. */
    suspend fun run(scope: CoroutineScope) {
        // The same start time goes to both the check and the task, so both measure from one
        // moment.
        val t0 = System.currentTimeMillis()
        val shown = withContext(Dispatchers.IO) {
            PrivateDnsAdviceCheck(activity, t0, null).invoke(this, null) as Boolean
        }
        if (shown) {
            // Posting to the decor view moves the follow-up back to the UI thread.
            activity.window.decorView.post(PrivateDnsAdviceTask(activity, t0, scope))
        }
    }
}

package ai.zalvara.tunnel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * The suspending steps of [MainActivity] (a Java class): the Java continuations
 * SavePathRoadsContinuation and PollWithRetriesContinuation resume into these through MainActivityStepsKt.
 */

/**
 * Saves the finished measurement: the tunnel rate of "path.quickCheck" is recorded against the
 * current road and exit in the per-network path memory. Without a network, a path or a rate
 * nothing is written. The caller redraws afterwards.
 */
suspend fun MainActivity.savePathRoads() {
    val activity = this
    withContext(Dispatchers.IO) {
        val net = AppUtils.networkKey(activity)?.takeIf { it.isNotEmpty() } ?: return@withContext
        val path = getPathChoice(activity) ?: return@withContext
        val rate = getQuickCheck(activity)?.tunnelKbps ?: return@withContext
        savePathMemory(
            activity,
            RouteTable.recordMeasure(loadPathMemory(activity), net, path.host, path.road, rate, null, AccountStore.nowSeconds()),
        )
    }
}

/**
 * The vantage check ("is the exit ours"): asks the vantage of the stored parameter set, and on no
 * answer asks again after each delay of [MainActivity.RETRY_DELAYS_MS]. An answer is stored as the
 * vantage signal; when every retry goes unanswered the check is marked exhausted. Redraws at the end.
 */
suspend fun MainActivity.pollWithRetries() {
    val activity = this
    val vantage = withContext(Dispatchers.IO) { AccountStore.loadParams(activity) }?.vantage ?: return
    val values = MainActivity.RETRY_DELAYS_MS
    val limit = values.size
    var attempt = 0
    while (true) {
        val answer = withContext(Dispatchers.IO) { VantageClient.fetchAnswer(vantage.port, 8000, vantage.address) }
        if (answer != null) {
            Status.prefs(activity).edit()
                .putString(VantageSignal.OURS, if (answer.ours) "1" else "0")
                .putString(VantageSignal.SOURCE, answer.source)
                .putBoolean(VantageSignal.EXHAUSTED, false).apply()
            break
        }
        if (attempt >= limit) {
            Status.prefs(activity).edit().putBoolean(VantageSignal.EXHAUSTED, true).apply()
            break
        }
        val step = values[attempt]
        attempt++
        delay(step.toLong())
    }
    if (activity.isActive()) activity.refreshUi()
}

/**
 * With routing "all", asks the control plane again for the region of the current exit, so the
 * stored parameter set follows it; finishRegionPreference redraws afterwards.
 */
suspend fun MainActivity.refreshRegionIfAll() {
    val activity = this
    val params = withContext(Dispatchers.IO) { AccountStore.loadParams(activity) } ?: return
    if (params.circleScope != "all") return
    withContext(Dispatchers.IO) { provisionRegionPreference(activity, params.endpoint().region, "all") }
}

/** The days prompt stays away while the screen is frozen for the listing imagery. */
fun skipsDaysPrompt(activity: MainActivity): Boolean = ScreenshotMode.of(activity.intent) != null

/** After a region preference: reload the stored parameter set and redraw. */
fun finishRegionPreference(activity: MainActivity) {
    if (!activity.isActive()) return
    activity.profile = AccountStore.loadParams(activity)
    activity.refreshUi()
}

/**
 * The support thread the account deletion is asked for in: the install token and the thread
 * answer (null when it could not be fetched); null without a token. Blocking; run on IO.
 */
fun deleteAccountRequest(activity: MainActivity): Pair<String, String?>? =
    (SupportCoroutine(activity, null, 3).invoke(null, null) as Pair<*, *>?)
        ?.let { (it.first as String) to (it.second as? String) }

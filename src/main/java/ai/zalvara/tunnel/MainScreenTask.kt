/*
 * Runs one of several main-screen actions on MainActivity, picked by an integer variant. The
 * variants save path roads (after a 50-second wait or at once), switch routing to list mode, poll,
 * load the access token and maybe prompt about account days, refresh the token and then start the
 * tunnel or ask for VPN consent, or sync the account. Any other value opens the support chat with
 * a fixed widget question and answer. Token fetch and refresh run on Dispatchers.IO and the route
 * list reload runs on Dispatchers.Main; every other step runs on the caller's dispatcher.
 */
package ai.zalvara.tunnel

import ai.zalvara.vseti.R
import android.app.AlertDialog
import android.content.Context
import android.net.VpnService
import android.os.SystemClock
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

suspend fun runMainStep(activity: MainActivity, variant: Int) {
    when (variant) {
        0 -> {
            // Waits 50 seconds, then does the same work as variant 4; if the calling coroutine is
            // cancelled during the wait, nothing is saved.
            delay(50_000L)
            activity.savePathRoads()
            activity.refreshUi()
        }
        1 -> {
            AccountStore.switchRoutingMode(activity, "list")
            // The reload is moved to the main dispatcher, so it runs there even when this step is
            // called from a background dispatcher.
            withContext(Dispatchers.Main) { activity.reloadRouteList() }
        }
        2 -> {
            activity.pollWithRetries()
        }
        3 -> {
            // A null token leaves accountId null and later gives RefreshMode.NONE, so no prompt
            // follows.
            val token: Params? = withContext(Dispatchers.IO) { activity.fetchAccessToken() }
            activity.token = token
            activity.accountId = token?.installId
            activity.refreshUi()
            activity.refreshRegionIfAll()
            val suppressed = skipsDaysPrompt(activity)
            val remaining: Long = AccountStore.nowSeconds()
            // No token or a suppressed prompt gives NONE; a token with no days left at the current
            // second gives FORCE; anything else gives WINDOW. These map to force null, true and
            // false, and null skips the prompt.
            val prompt = if (token != null && !suppressed) {
                if (!token.hasDays(remaining)) RefreshMode.FORCE else RefreshMode.WINDOW
            } else {
                RefreshMode.NONE
            }
            val force = when (prompt) {
                RefreshMode.NONE -> null
                RefreshMode.WINDOW -> false
                RefreshMode.FORCE -> true
            }
            // The prompt is also skipped whenever handoffIntent() is non-null. Example: a prompt
            // shown at 100000 ms blocks another until 160000 ms. The stamp is set before
            // launching, so a second call within that minute does not queue a duplicate.
            if (force != null && activity.handoffIntent() == null) {
                // Offer the account-days prompt at most once a minute.
                val now = System.currentTimeMillis()
                if (now - activity.lastDaysPromptAt >= 60_000L) {
                    activity.lastDaysPromptAt = now
                    // The prompt runs in activity.scope rather than in this coroutine, so
                    // runMainStep returns without waiting for it.
                    activity.scope.launch {
                        activity.showDaysPrompt(force)
                    }
                }
            }
        }
        4 -> {
            activity.savePathRoads()
            activity.refreshUi()
        }
        5 -> {
            withContext(Dispatchers.IO) { activity.refreshAccessToken() }
            if (activity.canStartTunnel()) {
                // The token is read back from AccountStore after the refresh instead of being
                // taken from the refresh call.
                val token = AccountStore.loadParams(activity)
                activity.token = token
                activity.accountId = token?.installId
                // When the token has no days left, the start is abandoned: the pending action is
                // cleared, NO_DAYS is shown, and a dialog offers to open the account.
                if (token != null && !token.hasDays(System.currentTimeMillis() / 1000)) {
                    activity.outOfDays = true
                    activity.setPendingAction(null)
                    activity.showStatus(ConnectionState.NO_DAYS)
                    activity.refreshUi()
                    AlertDialog.Builder(activity).setTitle(R.string.account_days_none)
                        .setMessage(R.string.out_of_days_popup)
                        .setPositiveButton(R.string.open_account) { _, _ -> activity.openAccount() }
                        .setNegativeButton(R.string.close, null).show()
                    // Returns before VpnService.prepare, so no consent screen appears for an
                    // account with no days.
                    return
                }
                activity.outOfDays = false
                // prepare returns an Intent when the user must still grant VPN consent, and null
                // when consent is already held; in that case the tunnel starts directly.
                val intent = VpnService.prepare(activity)
                if (intent != null) {
                    activity.setPendingAction(null)
                    val prefs = activity.getSharedPreferences("tunnel", Context.MODE_PRIVATE)
                    // Clears the saved start phase and start times under "tunnel" before handing
                    // off to the system consent screen.
                    prefs.edit().remove("start.phase").remove("start.phaseAt")
                        .remove("start.at").apply()
                    activity.refreshUi()
                    // elapsedRealtime is monotonic, so this stamp is unaffected by wall-clock
                    // changes. The consent result comes back to the activity with request code 1.
                    activity.consentShownAt = SystemClock.elapsedRealtime()
                    FirstRun.INSTANCE.markReached(activity, AnalyticsEvent.CONSENT_SHOWN, null)
                    activity.startActivityForResult(intent, 1)
                } else {
                    activity.startTunnel()
                }
            }
        }
        6 -> {
            activity.syncAccount()
        }
        else -> {
            // Only the first configured locale is checked; any language other than ru gets the
            // English text.
            val russian = activity.resources.configuration.locales.get(0).language == "ru"
            val question = if (russian)
                "\u041a\u0430\u043a \u0434\u043e\u0431\u0430\u0432\u0438\u0442\u044c \u0432\u0438\u0434\u0436\u0435\u0442 \u043d\u0430 \u0433\u043b\u0430\u0432\u043d\u044b\u0439 \u044d\u043a\u0440\u0430\u043d?"
            else
                "How do I add the widget to my home screen?"
            val answer = if (russian)
                "\u041d\u0430\u0436\u043c\u0438\u0442\u0435 \u0438 \u0443\u0434\u0435\u0440\u0436\u0438\u0432\u0430\u0439\u0442\u0435 \u043f\u0443\u0441\u0442\u043e\u0435 \u043c\u0435\u0441\u0442\u043e \u043d\u0430 \u0433\u043b\u0430\u0432\u043d\u043e\u043c \u044d\u043a\u0440\u0430\u043d\u0435, \u0432\u044b\u0431\u0435\u0440\u0438\u0442\u0435 \u00ab\u0412\u0438\u0434\u0436\u0435\u0442\u044b\u00bb \u0438 \u043d\u0430\u0439\u0434\u0438\u0442\u0435 \u00ab\u0412 \u0441\u0435\u0442\u0438\u00bb. \u041f\u043b\u0438\u0442\u043a\u0430 \u0437\u0435\u043b\u0451\u043d\u0430\u044f, \u043f\u043e\u043a\u0430 \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u0435 \u0432\u043a\u043b\u044e\u0447\u0435\u043d\u043e."
            else
                "Touch and hold an empty spot on the home screen, tap Widgets, then find V Seti. The tile is green while the app is on."
            // Builds {"messages":[user question with seq 1, operator answer with seq 2]} and
            // passes it to showSupportChat as a string.
            val root = JSONObject()
            val messages = JSONArray()
            messages.put(JSONObject().put("from", "user").put("text", question).put("seq", 1))
            messages.put(JSONObject().put("from", "operator").put("text", answer).put("seq", 2))
            val payload = root.put("messages", messages).toString()
            ThemeUtils.showSupportChat(activity, "", payload)
        }
    }
}

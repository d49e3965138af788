package ai.zalvara.tunnel

import ai.zalvara.vseti.R
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.view.Gravity
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import androidx.work.ExistingWorkPolicy
import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Intents and screens shared by the phone and TV activities. */
object ThemeUtils {

    /** The service intent: a stop when [stop], else a restart in place; [reason] rides along. */
    @JvmStatic
    fun tunnelIntent(context: Context, stop: Boolean, reason: String): Intent =
        Intent(context, TunnelService::class.java)
            .setAction(if (stop) TunnelService.ACTION_STOP else TunnelService.ACTION_RESTART)
            .putExtra("reason", reason)

    /** Opens the support chat from the menu: the thread is fetched first. */
    @JvmStatic
    fun openSupport(activity: MainActivity) {
        activity.scope.launch { showSupportChat(activity, null, null) }
    }

    /**
     * The support chat: the thread of [payload] ({"messages":[{"from","text","seq"}]}, in seq
     * order; "user" lines are the device's own), a field and a send button that posts to support
     * for [token]. Without a token the thread is fetched first; nothing opens when there is still
     * no token.
     */
    @JvmStatic
    suspend fun showSupportChat(activity: MainActivity, token: String?, payload: String?) {
        var account = token
        var thread = payload
        if (account == null) {
            val fetched = withContext(Dispatchers.IO) { deleteAccountRequest(activity) }
            if (!activity.isActive()) return
            if (fetched == null) {
                activity.showMessageRes(R.string.account_not_yet)
                return
            }
            account = fetched.first
            thread = thread ?: fetched.second
        }
        // The broadcasts for this build head the thread (none for a thread shown without an account).
        val broadcasts = if (account.isEmpty()) null else withContext(Dispatchers.IO) { MessageFetchCoroutine(account, Ref.LongRef(), null, 1).invoke(this, null) } as? List<*>
        if (!activity.isActive()) return
        val layout = activity.createPaddedLayout()
        for (broadcast in broadcasts.orEmpty().filterIsInstance<Broadcast>().filter { it.untilBuild == null || BuildConfig.VERSION_CODE <= it.untilBuild }) {
            layout.addView(activity.newTextView(broadcast.text).apply {
                gravity = Gravity.CENTER
                setPadding(0, 8, 0, 8)
            })
        }
        val messages = runCatching { JSONObject(thread ?: "{}").optJSONArray("messages") }.getOrNull()
        val lines = (0 until (messages?.length() ?: 0)).mapNotNull { messages?.optJSONObject(it) }
            .sortedBy { it.optLong("seq") }
        for (message in lines) {
            val mine = message.optString("from") == "user"
            layout.addView(activity.newTextView(message.optString("text")).apply {
                gravity = if (mine) Gravity.END else Gravity.START
                setPadding(0, 8, 0, 8)
            })
        }
        val input = EditText(activity)
        layout.addView(input)
        val send = Button(activity).apply { setText(R.string.support) }
        layout.addView(send)
        val dialog = AlertDialog.Builder(activity).setTitle(R.string.support)
            .setView(activity.wrapInScrollView(layout))
            .setNegativeButton(R.string.close, null).create()
        send.setOnClickListener(SubmitClickListener(input, send, activity, dialog, account))
        dialog.show()
        // An empty token is a thread shown without an account (the widget help): nothing to mark.
        if (account.isEmpty()) return
        val seen = Ref.LongRef().apply { element = lines.lastOrNull()?.optLong("seq") ?: 0L }
        var marked = -1L
        // While the chat is open, messages after the last one shown are fetched every 30 s.
        while (dialog.isShowing) {
            // What is shown is seen: the read mark stays pending until the control plane took it
            // (SupportCoroutine 0 sends it again).
            if (marked != seen.element) {
                marked = seen.element
                activity.getSharedPreferences("support_read", Context.MODE_PRIVATE).edit().putBoolean("pending", true).commit()
                withContext(Dispatchers.IO) { SupportPendingSync(account, Ref.LongRef().apply { element = seen.element }, Ref.LongRef(), activity, null, 0).invoke(this, null) }
            }
            delay(30_000)
            val fresh = withContext(Dispatchers.IO) { MessageFetchCoroutine(account, seen, null, 0).invoke(this, null) } as? List<*> ?: continue
            for (message in fresh.filterIsInstance<SupportMessage>().filter { it.seq > seen.element }) {
                layout.addView(activity.newTextView(message.text).apply {
                    gravity = if (message.mine) Gravity.END else Gravity.START
                    setPadding(0, 8, 0, 8)
                }, layout.indexOfChild(input))
                seen.element = message.seq
            }
        }
    }

    /** The running update download as bytes and total (-1 unknown), or null when none runs. */
    @JvmStatic
    fun readUpdateProgress(context: Context): Progress? {
        val prefs = context.getSharedPreferences("update", Context.MODE_PRIVATE)
        if (prefs.getString("dl_state", null) != "running") return null
        return Progress(prefs.getLong("dl_bytes", 0L), prefs.getLong("dl_total", -1L))
    }

    /** Starts the APK download over [urls], tried in order; a download already queued is kept. */
    @JvmStatic
    fun startUpdateDownload(context: Context, urls: List<String>) {
        val request = OneTimeWorkRequest.Builder(UpdateDownloadWorker::class.java)
            .setInputData(Data.Builder().putStringArray("urls", urls.toTypedArray()).build()).build()
        WorkManager.getInstance(context).enqueueUniqueWork("update-download", ExistingWorkPolicy.KEEP, request)
    }
}

/*
 * Runs two flows on TvActivity: an operator check and TV pairing. checkOperator loads the account
 * params off the main thread, probes the operator only when an account exists and checks are not
 * disabled, stores whether the fetch was unreachable, refreshes the operator snapshot, and then
 * redraws the UI if the activity is still alive. startPairing gets the install token, asks
 * AccountStore to start pairing, and on success builds a dialog in code with the pairing code, an
 * optional QR image, the expiry time and a close button. A Runnable that refers to itself is
 * posted when the dialog shows and removed when it is dismissed, and each run goes through
 * pollPairing. Dismissing the dialog clears the activity's dialog fields and recreates the
 * activity.
 */
package ai.zalvara.tunnel

import ai.zalvara.vseti.R
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.text.format.DateFormat
import android.view.Gravity
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.URLEncoder
import kotlin.jvm.internal.Ref
import java.util.Date

suspend fun TvActivity.checkOperator() {
    val params = withContext(Dispatchers.IO) { AccountStore.loadParams(this@checkOperator) }
    val hasAccount = params != null
    val forced = TunnelService.operatorCheckDisabled
    // Without saved params, or with operator checks disabled, nothing is probed and the stored
    // flag and snapshot stay as they were.
    if (!hasAccount || forced) return
    val probe = withContext(Dispatchers.IO, OperatorCheckFlow(this, null, 0) as suspend CoroutineScope.() -> ProbeOutcome?)
    // Only a returned outcome that is not fresh counts as unreachable; a null outcome is stored as
    // false.
    val unreachable = probe != null && !probe.fresh
    getSharedPreferences("tunnel", Context.MODE_PRIVATE).edit().putBoolean("tv.debug.operator_fetch_unreachable", unreachable).apply()
    // Params are loaded again here, so the snapshot uses the operatorUrl stored at this moment,
    // which may be null.
    withContext(Dispatchers.IO) { TunnelService.refreshOperatorSnapshot(this@checkOperator, AccountStore.loadParams(this@checkOperator)?.operatorUrl, 30_000L) }
    // The activity may have finished during the IO suspensions above, so the UI refresh is skipped
    // then.
    if (isFinishing || isDestroyed) return
    refreshUi()
}

fun TvActivity.startPairing() {
    scope.launch {
        val token = withContext(Dispatchers.IO) { AccountStore.loadInstallToken(this@startPairing) }
        // A missing token becomes a failed Result, so it takes the same toast path as a failed
        // request and shows service_unreachable.
        val pairResult = if (token == null) {
            Result.failure<String>(IllegalStateException("no install token"))
        } else {
            withContext(Dispatchers.IO) { AccountStore.performTvAction(TvAccountAction.StartPair(token)) }
        }
        // Cleared for every outcome, even when the activity is already finishing.
        pairingBusy = false
        if (isFinishing || isDestroyed) return@launch
        refreshUi()
        // Only a CodedException with code "not_pairable" shows the unavailable message; any other
        // failure shows service_unreachable.
        val body = pairResult.getOrElse { e ->
            Toast.makeText(this@startPairing, if ((e as? CodedException)?.code == "not_pairable") R.string.tv_pair_unavailable else R.string.service_unreachable, Toast.LENGTH_LONG).show()
            return@launch
        }
        val json = JSONObject(body)
        val code = json.optString("code").trim()
        // A missing or whitespace-only code ends the flow with a toast and no dialog.
        if (code.isEmpty()) { Toast.makeText(this@startPairing, R.string.tv_pair_unavailable, Toast.LENGTH_LONG).show(); return@launch }
        // Treated as Unix seconds: 0 hides the expiry line, and the line shown later multiplies by
        // 1000, e.g. 1700000000 becomes 1700000000000 ms.
        val expiresAt = json.optLong("expiresAt", 0L)
        val dialog = Dialog(this@startPairing)
        // The dismiss listener clears this field only while it still points at this same dialog.
        destroyDialog = dialog
        // Converts dp to pixels, e.g. 32 dp at density 2.0 gives 64 px of padding.
        val d = resources.displayMetrics.density
        val params = AccountStore.loadParams(this@startPairing)
        // Read once here and passed to every poll of this dialog.
        val pairingKey = params?.pairingKey
        val root = LinearLayout(this@startPairing).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.rgb(20, 20, 24))
            setPadding((32 * d).toInt(), (28 * d).toInt(), (32 * d).toInt(), (28 * d).toInt())
        }
        root.addView(TextView(this@startPairing).apply {
            text = getString(R.string.tv_pair_title)
            setTextColor(Color.WHITE)
            textSize = 22f
            setTypeface(typeface, Typeface.BOLD)
        })
        root.addView(TextView(this@startPairing).apply {
            text = code
            gravity = Gravity.CENTER
            setTextColor(Color.WHITE)
            typeface = Typeface.MONOSPACE
            textSize = 30f
            letterSpacing = .12f
            setPadding(0, (24 * d).toInt(), 0, (20 * d).toInt())
        })
        root.addView(TextView(this@startPairing).apply {
            text = getString(R.string.tv_pair_body)
            setTextColor(Color.argb(210, 255, 255, 255))
            textSize = 16f
        })
        // The QR block is optional: it is only shown when the bitmap could be generated.
        runCatching {
            // The code is URL-encoded into the link query; any exception drops both the image and
            // its hint.
            NetUtils.qrBitmap((200 * d).toInt(), "vseti://pair-tv?code=" + URLEncoder.encode(code, "UTF-8"))
        }.onSuccess { bmp ->
            root.addView(ImageView(this@startPairing).apply {
                setImageBitmap(bmp)
                setBackgroundColor(Color.WHITE)
                setPadding((6 * d).toInt(), (6 * d).toInt(), (6 * d).toInt(), (6 * d).toInt())
            }, LinearLayout.LayoutParams((212 * d).toInt(), (212 * d).toInt()).apply {
                gravity = Gravity.CENTER_HORIZONTAL
                topMargin = (18 * d).toInt()
            })
            root.addView(TextView(this@startPairing).apply {
                text = getString(R.string.tv_pair_qr_hint)
                gravity = Gravity.CENTER_HORIZONTAL
                setTextColor(Color.argb(175, 255, 255, 255))
                textSize = 14f
                setPadding(0, (10 * d).toInt(), 0, 0)
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
        if (expiresAt > 0L) root.addView(TextView(this@startPairing).apply {
            text = getString(R.string.tv_pair_until, DateFormat.getTimeFormat(this@startPairing).format(Date(expiresAt * 1000)))
            setTextColor(Color.argb(175, 255, 255, 255))
            textSize = 14f
            setPadding(0, (16 * d).toInt(), 0, 0)
        })
        root.addView(Button(this@startPairing).apply {
            isAllCaps = false
            text = getString(R.string.tv_pair_close)
            setOnClickListener { dialog.dismiss() }
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            gravity = Gravity.END
            topMargin = (20 * d).toInt()
        })
        // The poller refers to itself so it can reschedule the next status check.
        var poller: Runnable? = null
        // poller is declared null first so the lambda can capture it; by the time the Runnable
        // runs, it holds the Runnable itself.
        poller = Runnable { pollPairing(dialog, pairingKey, poller) }
        dialog.setContentView(root)
        dialog.setOnShowListener {
            root.requestFocus()
            // The first check is posted only after the dialog is actually shown.
            poller?.let { handler.post(it) }
        }
        dialog.setOnDismissListener {
            poller?.let { handler.removeCallbacks(it) }
            if (destroyDialog === dialog) destroyDialog = null
            pendingPairingPanel = null
            // The activity is rebuilt after every dismissal, whether it came from the close button
            // or elsewhere.
            recreate()
        }
        dialog.show()
    }
}

/** One pairing check while [dialog] shows; the check reposts [poller] until the pairing key changes. */
private fun TvActivity.pollPairing(dialog: Dialog, pairingKey: String?, poller: Runnable?) {
    // Once the dialog is gone, no watcher is launched, so the chain of checks stops; the poller
    // reaches the watcher wrapped in a Ref.ObjectRef.
    if (dialog.isShowing) scope.launch { TvPairingWatcher(1, dialog, this@pollPairing, pairingKey, Ref.ObjectRef<Runnable?>().apply { element = poller }).run() }
}

/*
 * Sends redeem, pairing, TV-pairing and support requests off the main thread, then reports the
 * outcome on screen. The three pairing helpers share one shape: they run PairingTask on IO with a
 * different last argument, dismiss the dialog in finally, stop if the activity is inactive,
 * refresh the UI, and then map a failure to a refusal text or a generic error. The support helper
 * instead leaves its dialog open on failure and re-enables the send button on either outcome.
 */
package ai.zalvara.tunnel

import ai.zalvara.vseti.R
import android.app.AlertDialog
import android.content.Context
import android.widget.Button
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Refusal is told apart only by the CodedException code "not_redeemable"; any other failure shows
 * the generic error text.
 */
internal suspend fun MainActivity.redeemPairSubmit(account: String, code: String, dialog: AlertDialog) {
    // The dialog is closed whether or not the request succeeds. PairingTask hands its failure
    // back as a value, which runCatching turns into a failed Result.
    val result = try {
        // The last argument, 0, is what sets this call apart from pairSubmit (1) and pairTvSubmit
        // (2), and runCatching also catches anything PairingTask throws.
        withContext(Dispatchers.IO) { runCatching { PairingTask(this@redeemPairSubmit, account, code, null, 0).invoke(this, null) } }
    } finally {
        // Wrapping dismiss in runCatching keeps a throw from it out of the finally block, where it
        // would replace the request's result.
        runCatching { dialog.dismiss() }
    }
    if (!this.isActive()) return
    // The UI is refreshed before the failure check, so it is updated on a refusal too.
    this.refreshUi()
    (result as? Result<*>)?.exceptionOrNull()?.let { error ->
        if ((error as? CodedException)?.code == "not_redeemable") this.showMessageRes(R.string.redeem_refused)
        else this.showMessageText(AppUtils.errorMessage(this, error))
        return@redeemPairSubmit
    }
    // The acceptance time is written only on success, as UTC text in the pattern's shape under the
    // "redeem" preferences.
    this.getSharedPreferences("redeem", Context.MODE_PRIVATE).edit()
        .putString("acceptedAt", SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
            .also { it.timeZone = TimeZone.getTimeZone("UTC") }.format(Date()))
        .apply()
    this.refreshUi()
    // A reply that is not a String or not valid JSON gives null, which falls back to 90 days.
    val json = runCatching { JSONObject((result as Result<*>).getOrThrow() as String) }.getOrNull()
    val days = json?.optInt("days", 90) ?: 90
    // Only an explicit linked:false picks the same-account message, since a missing key counts as
    // true. For example, a reply of {"days":30} shows redeem_done with quantity 30 and argument
    // 30.
    if (json != null && !json.optBoolean("linked", true)) this.showMessageRes(R.string.redeem_same)
    else this.showMessageText(this@redeemPairSubmit.resources.getQuantityString(R.plurals.redeem_done, days, *arrayOf(days)))
}

internal suspend fun MainActivity.pairSubmit(account: String, code: String, dialog: AlertDialog) {
    val result = try {
        // The failure-handling pattern matches redeemPairSubmit, but the refusal code checked is
        // "not_pairable".
        withContext(Dispatchers.IO) { runCatching { PairingTask(this@pairSubmit, account, code, null, 1).invoke(this, null) } }
    } finally {
        runCatching { dialog.dismiss() }
    }
    if (!this.isActive()) return
    this.refreshUi()
    (result as? Result<*>)?.exceptionOrNull()?.let { error ->
        if ((error as? CodedException)?.code == "not_pairable") this.showMessageRes(R.string.pair_refused)
        else this.showMessageText(AppUtils.errorMessage(this, error))
        return@pairSubmit
    }
    this.showMessageRes(R.string.pair_done)
}

internal suspend fun MainActivity.pairTvSubmit(account: String, code: String, dialog: AlertDialog) {
    val result = try {
        withContext(Dispatchers.IO) { runCatching { PairingTask(this@pairTvSubmit, account, code, null, 2).invoke(this, null) } }
    } finally {
        runCatching { dialog.dismiss() }
    }
    if (!this.isActive()) return
    this.refreshUi()
    (result as? Result<*>)?.exceptionOrNull()?.let { error ->
        if ((error as? CodedException)?.code == "not_pairable") this.showMessageRes(R.string.pair_tv_refused)
        else this.showMessageText(AppUtils.errorMessage(this, error))
        return@pairTvSubmit
    }
    this.showMessageRes(R.string.pair_tv_done)
}

internal suspend fun MainActivity.supportSubmit(button: Button, message: String, contact: String, dialog: AlertDialog) {
    val result =
        withContext(Dispatchers.IO) { runCatching { ProvisionReporter(contact, message, null).invoke(this, null) } }
    if (this.isActive()) {
        // The button is re-enabled on both outcomes, but only while the activity is still active.
        button.isEnabled = true
        // ProvisionReporter 1 hands a refusal back as its value, not as a throw: only the reply text is a success.
        if (result.getOrNull() !is String) {
            AppUtils.logError(this, "support send", result.exceptionOrNull())
            this.showMessageRes(R.string.support_chat_failed)
        } else {
            dialog.dismiss()
            this.showMessageRes(R.string.support_chat_sent)
        }
    }
}

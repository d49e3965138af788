/*
 * Shows the account, deletion and pair-code dialogs. Each takes an already open progress dialog
 * and dismisses it in a finally block, whether the work returns or throws. It then returns early
 * when isActive is false, so no UI is touched after that. showAccountDialog gathers local, account
 * and referral data through runProbe and builds a scrolling layout of text and action sections.
 * Its action rows read the dialog lazily, because the dialog itself is built only after every row
 * exists. Deletion clears stored data and in-memory profile fields before redrawing.
 */
package ai.zalvara.tunnel

import ai.zalvara.vseti.R
import android.app.AlertDialog
import android.content.Context
import android.text.format.DateFormat
import android.view.Gravity
import java.util.Date
import kotlin.math.ceil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * A thrown error from requestAccountDeletion still propagates after the dismissal. Only a true
 * result leads on to wiping data, so a failed request leaves the account usable on this device.
 */
internal suspend fun MainActivity.deleteAccount(token: String, dialog: AlertDialog) {
        val ok = try {
            withContext(Dispatchers.IO) { requestAccountDeletion(token) }
        } finally {
            runCatching { dialog.dismiss() }
        }
        if (!isActive) return
        if (!ok) {
            showMessageRes(R.string.delete_failed)
            return
        }
        // Clearing runs on IO before the redeem "acceptedAt" mark and the profile fields are
        // reset. After that, refreshUi draws from the emptied state.
        withContext(Dispatchers.IO) { clearAccountData() }
        getSharedPreferences("redeem", Context.MODE_PRIVATE)
            .edit().remove("acceptedAt").apply()
        profile = null
        currentProfile = null
        advancedEnabled = false
        resetAccountState()
        refreshUi()
        showMessageRes(R.string.delete_done)
}

internal suspend fun MainActivity.showAccountDialog(dialog: AlertDialog) {
        // With no stored token there is nothing to ask the server about. The progress dialog is
        // closed and a not-yet message is shown instead.
        val token = withContext(Dispatchers.IO) { readToken() }
        if (token == null) {
            runCatching { dialog.dismiss() }
            if (!isActive) return
            showMessageRes(R.string.account_not_yet)
            return
        }
        // runProbe receives 15000L and four suspend blocks. The second wraps its call in
        // runCatching, so a failed account request arrives as a failed Result rather than an
        // exception. The local, account and referral fields of the result are read below.
        val probe = try {
            runProbe(
                15000L,
                { waitForAccount() },
                { withContext(Dispatchers.IO) { runCatching { ApiCall(0, null, token).invoke(this, null) } } },
                { withContext(Dispatchers.IO) { ApiCall(1, null, token).invoke(this, null) as String? } },
                { waitForPair() },
            )
        } finally {
            runCatching { dialog.dismiss() }
        }
        if (!isActive) return

        val tv = probe.local
        profile = tv
        currentProfile = tv?.profile
        val raw = probe.account
        val referralJson = probe.referral
        // acc is null when the request failed, returned null, or parseAccount threw. The text then
        // falls back to the local profile tv, or to the error.
        val acc = ((raw as Result<*>).getOrNull() as String?)?.let { runCatching { AppUtils.parseAccount(it) }.getOrNull() }

        val root = createPaddedLayout()
        val daysLine = when {
            acc != null -> buildString {
                val now = System.currentTimeMillis() / 1000
                // Days round up and never show as zero. For example, plusUntil = now + 90000 gives
                // 90000 / 86400 = 1.04, which rounds up to 2. plusUntil = now + 10 gives 1, and
                // plusUntil <= now gives null.
                val days = if (acc.plusUntil <= now) null else maxOf(1,
                    ceil((acc.plusUntil - now) / 86400.0).toInt())
                append(when {
                    days == null -> getString(R.string.account_days_none)
                    acc.plusUntil > 0 -> {
                        val left = resources.getQuantityString(R.plurals.account_days_left, days, days)
                        val until = getString(R.string.account_until, formatDate(acc.plusUntil))
                        ViewFactory.addThreeStrings(left, "\n", until)
                    }
                    else -> resources.getQuantityString(R.plurals.account_days_left, days, days)
                })
                append("\n\n")
                append(getString(R.string.account_here_only))
                append("\n\n")
                val phones = acc.phones
                val desktops = acc.desktops
                val phoneSlots = acc.phoneSlots
                val desktopSlots = acc.desktopSlots
                // One phone plus one desktop sums to 2, so the per-kind line is shown. A single
                // device with one slot of each kind falls to the combined line, which appears only
                // if devices or deviceSlots exceed 1.
                if (phones + desktops > 1 || phoneSlots > 1 || desktopSlots > 1) {
                    append(getString(R.string.account_kinds, phones, phoneSlots, desktops, desktopSlots))
                } else {
                    val devices = acc.devices
                    val slots = acc.deviceSlots
                    if (devices > 1 || slots > 1) append(getString(R.string.account_devices, devices, slots))
                }
            }
            // Without server data, the cached profile's expiresAt and daysLeft are used, and a
            // stale-data notice is added below.
            tv != null -> {
                val remote = tv.expiresAt
                val days = tv.daysLeft()
                when {
                    days == null -> getString(R.string.account_no_days)
                    remote > 0 -> {
                        val left = resources.getQuantityString(R.plurals.account_days_left, days, days)
                        ViewFactory.addThreeStrings(left, "\n", getString(R.string.account_until, formatDate(remote)))
                    }
                    else -> resources.getQuantityString(R.plurals.account_days_left, days, days)
                }
            }
            else -> AppUtils.errorText(this, raw.exceptionOrNull())
        }
        root.addView(newTextView(daysLine))
        if (acc == null && tv != null) {
            root.addView(newTextView(getString(R.string.account_stale)))
        }

        acc?.referralCode?.let { code ->
            val info = buildString {
                append(getString(R.string.referral_your_code, code))
                append("\n\n")
                // The referral text is optional. Missing or unparseable JSON means 90 days offered
                // and no joined or earned lines.
                val ref = referralJson?.let { runCatching { JSONObject(it) }.getOrNull() }
                val days = ref?.optInt("days", 90) ?: 90
                append(resources.getQuantityString(R.plurals.referral_gives, days, days)).append('\n')
                val joined = ref?.optInt("joined", 0) ?: 0
                if (joined > 0) {
                    append('\n')
                    append(resources.getQuantityString(R.plurals.referral_joined, joined, joined))
                        .append('\n')
                }
                val earned = ref?.optInt("daysEarned", 0) ?: 0
                if (earned > 0) append(resources.getQuantityString(R.plurals.referral_earned,
                    earned, earned))
            }
            root.addView(newTextView(info))
        }

        // The row lambdas { dlg } are only read later, after the assignment at the end. Reading
        // dlg earlier would throw UninitializedPropertyAccessException.
        lateinit var dlg: AlertDialog
        val referralBtns = buildList {
            if (acc != null && acc.referralCode != null) {
                add(AppUtils.actionRow(this@showAccountDialog, { dlg }, R.string.referral_copy, action = DialogAction(this@showAccountDialog, acc.referralCode, 1)))
            }
            if (acc != null) {
                add(AppUtils.actionRow(this@showAccountDialog, { dlg }, R.string.redeem_enter, action = DialogAction(this@showAccountDialog, token, 2)))
            }
        }
        AppUtils.addSection(root, this, R.string.referral_title, referralBtns)

        // Раздел привязки.
        val devBtns = buildList {
            if (acc != null) {
                add(AppUtils.actionRow(this@showAccountDialog, { dlg }, R.string.pair_show, action = DialogAction(this@showAccountDialog, token, 3)))
                add(AppUtils.actionRow(this@showAccountDialog, { dlg }, R.string.pair_tv_enter, action = DialogAction(this@showAccountDialog, token, 4)))
            }
            // Пока подписка действует и кончается позже пробного срока, вместо ввода кода — подсказка.
            val plusDesktop = acc != null &&
                acc.plusUntil > System.currentTimeMillis() / 1000 &&
                (acc.trialUntil == 0L || acc.plusUntil > acc.trialUntil)
            // Example: plusUntil of now plus 30 days and trialUntil of now plus 7 days gives true,
            // so a hint replaces the pair-enter row. A trialUntil later than plusUntil keeps the
            // row.
            when {
                plusDesktop -> add(newTextView(getString(R.string.pair_show_instead)))
                else -> add(AppUtils.actionRow(this@showAccountDialog, { dlg }, R.string.pair_enter, action = DialogAction(this@showAccountDialog, token, 5)))
            }
        }
        AppUtils.addSection(root, this, R.string.pair_title, devBtns)

        // Ссылка-приглашение — только когда профиль знает адрес для неё.
        if (tv?.inviteUrl != null) {
            val linkBtns = listOf(
                AppUtils.actionRow(this@showAccountDialog, { dlg }, R.string.referral_copy_link, action = MainActivityAction(this@showAccountDialog, 1)),
                AppUtils.actionRow(this@showAccountDialog, { dlg }, R.string.invite_share, action = MainActivityAction(this@showAccountDialog, 2)),
            )
            AppUtils.addSection(root, this, R.string.invite_link_header, linkBtns)
        }

        // Общее — всегда: страница ответов и политика конфиденциальности.
        val commonBtns = listOf(
            AppUtils.actionRow(this@showAccountDialog, { dlg }, R.string.answers_page, action = MainActivityAction(this@showAccountDialog, 3)),
            AppUtils.actionRow(this@showAccountDialog, { dlg }, R.string.privacy, action = MainActivityAction(this@showAccountDialog, 0)),
        )
        AppUtils.addSection(root, this, null, commonBtns)

        // Удаление — всегда.
        AppUtils.addSection(root, this, null, listOf(
            AppUtils.actionRow(this@showAccountDialog, { dlg }, R.string.delete_account, destructive = true,
                action = DialogAction(this@showAccountDialog, token, 0)),
        ))

        // This assignment makes the deferred { dlg } lambdas valid. show() both creates and
        // displays the dialog.
        dlg = AlertDialog.Builder(this@showAccountDialog)
            .setTitle(R.string.account)
            .setView(wrapInScrollView(root))
            .setNegativeButton(R.string.close, null)
            .show()
}

/**
 * A failed requestPairCode result becomes an error message. A successful one must be a JSON string
 * with the code and an optional expiry.
 */
internal suspend fun MainActivity.showPairCode(token: String, dialog: AlertDialog) {
        val raw = try {
            withContext(Dispatchers.IO) { requestPairCode(token) }
        } finally {
            runCatching { dialog.dismiss() }
        }
        if (!isActive) return
        val err = raw.exceptionOrNull()
        if (err != null) {
            showMessageText(AppUtils.errorText(this@showPairCode, err))
            return
        }
        val obj = JSONObject(raw.getOrThrow() as String)
        val code = obj.optString("code")
        val expiresAt = obj.optLong("expiresAt", 0)
        val root = createPaddedLayout()
        val bigCode = newTextView(code).apply {
            textSize = 28f
            letterSpacing = 0.12f
            gravity = Gravity.CENTER
            setTextIsSelectable(true)
        }
        root.addView(bigCode)
        root.addView(newTextView(getString(R.string.pair_show_body)))
        if (expiresAt > 0) {
            // expiresAt is in seconds and Date wants milliseconds. The time is formatted in the
            // device's 12- or 24-hour style, and it is shown only when the value is positive.
            val hhmm = DateFormat.getTimeFormat(this@showPairCode).format(Date(expiresAt * 1000))
            root.addView(newTextView(getString(R.string.pair_show_until, hhmm)))
        }
        // The positive button passes the code to MainDialogStringListener with 1. The null
        // negative listener just closes the dialog.
        AlertDialog.Builder(this@showPairCode)
            .setTitle(R.string.pair_show)
            .setView(wrapInScrollView(root))
            .setNegativeButton(R.string.close, null)
            .setPositiveButton(R.string.referral_copy, MainDialogStringListener(this@showPairCode, code, 1))
            .show()
}

/** POST /v1/account/pair-code; a failed request gives a failed result. Runs on IO. */
private fun MainActivity.requestPairCode(token: String): Result<Any?> =
    runCatching { ApiCall(2, null, token).invoke(null, null) }

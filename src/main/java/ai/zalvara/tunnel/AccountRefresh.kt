/*
 * Suspending MainActivity helpers for an entered code: one switches the routing mode and runs an
 * account check on the main thread, and the other fetches the account id before asking to confirm
 * a redeem.
 */
package ai.zalvara.tunnel

import ai.zalvara.vseti.R
import android.view.inputmethod.InputMethodManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MainActivity.accountCheck(code: String) {
    val routed = AccountStore.switchRoutingMode(this@accountCheck, code)
    withContext(Dispatchers.Main) { AccountCheck(this@accountCheck, routed, null).invoke(this, null) }
}

internal suspend fun MainActivity.accountRefresh(code: String) {
    // The lookup runs on the IO dispatcher, and its result is cast, so a non-String reply throws
    // here.
    val accountId = withContext(Dispatchers.IO) { FetchAccountId(this@accountRefresh, null, 9).invoke() } as String?
    if (this.isActive()) {
        if (accountId == null) {
            this.showMessageRes(R.string.account_not_yet)
            return@accountRefresh
        }
        this.redeemField.text.clear()
        this.redeemField.clearFocus()
        this.getSystemService(InputMethodManager::class.java)?.hideSoftInputFromWindow(this.redeemField.windowToken, 0)
        AppUtils.confirmRedeem(this@accountRefresh, accountId, code)
    }
}

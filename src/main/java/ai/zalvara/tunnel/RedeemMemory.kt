package ai.zalvara.tunnel

import android.content.Context
import java.time.Instant

/**
 * Remembers that *this* phone has redeemed, so a phone that once held a configuration can be told
 * apart from one that never did.
 *
 * The flag is recorded when a redeem succeeds.
 */
object RedeemMemory {

    private const val PREFS = "redeem"
    private const val KEY = "acceptedAt"

    /** Whether this phone ever redeemed. */
    fun hasRedeemed(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, null) != null

    /**
     * The timestamp is stored, but hasRedeemed only checks that some value exists.
     */
    fun recordRedeemed(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(KEY, Instant.now().toString())
            .apply()
    }

    /**
     * Afterwards hasRedeemed returns false until the next recordRedeemed.
     */
    fun forget(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(KEY).apply()
    }
}

/*
 * Keeps one X25519 key pair per install. ensure returns the cached pair, else the pair stored in
 * prefs, else a freshly generated pair that it stores and caches. wipe drops both the cache and
 * the prefs, so the next ensure makes a new pair. Both are synchronized on the object, so the two
 * never interleave.
 */
package ai.zalvara.tunnel

import android.content.Context
import com.google.crypto.tink.subtle.X25519
import java.util.Base64

/** The install's AmneziaWG (X25519) key pair, created on first use and kept in its own prefs. */
object AwgKey {

    private const val PREFS = "awg-identity"
    private const val PRIVATE = "awg.priv"
    private const val PUBLIC = "awg.pub"

    /** Both halves in the standard Base64 that WireGuard configs use. */
    class Pair(val privateKey: String, val publicKey: String)

    @Volatile private var cached: Pair? = null

    @Synchronized
    fun ensure(context: Context): Pair {
        // Once a pair is cached, prefs are not read again until wipe.
        cached?.let { return it }
        val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val storedPrivate = prefs.getString(PRIVATE, null)
        val storedPublic = prefs.getString(PUBLIC, null)
        // Both halves must be stored; if only one is found, a new pair is generated and overwrites
        // both keys.
        val pair = if (storedPrivate != null && storedPublic != null) {
            Pair(storedPrivate, storedPublic)
        } else {
            val private = X25519.generatePrivateKey()
            val encoder = Base64.getEncoder()
            Pair(encoder.encodeToString(private), encoder.encodeToString(X25519.publicFromPrivate(private)))
                .also { prefs.edit().putString(PRIVATE, it.privateKey).putString(PUBLIC, it.publicKey).commit() }
        }
        cached = pair
        return pair
    }

    @Synchronized
    fun wipe(context: Context) {
        // The cache is cleared too, or a later ensure would return the deleted pair.
        cached = null
        context.applicationContext.deleteSharedPreferences(PREFS)
    }
}

package ai.zalvara.tunnel

import com.google.crypto.tink.subtle.Ed25519Sign

/** Ed25519 from a 32-byte seed, the form the device key is stored in. */
object Ed25519 {

    /** Signs [message] with the key the [seed] derives. */
    fun sign(seed: ByteArray, message: ByteArray): ByteArray = Ed25519Sign(seed).sign(message)

    /** The 32-byte public key the [seed] derives. */
    fun publicKey(seed: ByteArray): ByteArray = Ed25519Sign.KeyPair.newKeyPairFromSeed(seed).publicKey
}

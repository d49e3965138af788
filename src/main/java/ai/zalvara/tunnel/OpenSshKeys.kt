package ai.zalvara.tunnel

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.security.SecureRandom
import java.util.Base64

/** The install's Ed25519 key in the OpenSSH private key format the engine's ssh outbound reads. */
object OpenSshKeys {

    /**
     * An unencrypted "openssh-key-v1" PEM for the key whose 32-byte [seed] and [publicKey] are
     * given, one element per line, the Base64 body wrapped at 70 characters.
     */
    @JvmStatic
    fun privateKeyPem(seed: ByteArray, publicKey: ByteArray, comment: String): List<String> {
        val keyType = "ssh-ed25519".toByteArray()
        val publicBlob = TunnelHelpers.sshKeyBlob(publicKey)
        val check = SecureRandom().nextInt()
        val private = ByteArrayOutputStream()
        DataOutputStream(private).apply {
            writeInt(check); writeInt(check)
            string(keyType); string(publicKey); string(seed + publicKey); string(comment.toByteArray())
        }
        // The private section is padded with 1, 2, 3, ... to a multiple of the 8-byte block.
        var pad = 1
        while (private.size() % 8 != 0) private.write(pad++)
        val whole = ByteArrayOutputStream()
        DataOutputStream(whole).apply {
            write("openssh-key-v1".toByteArray()); write(0)
            string("none".toByteArray()); string("none".toByteArray()); string(ByteArray(0))
            writeInt(1)
            string(publicBlob)
            string(private.toByteArray())
        }
        return listOf("-----BEGIN OPENSSH PRIVATE KEY-----") +
            Base64.getEncoder().encodeToString(whole.toByteArray()).chunked(70) +
            "-----END OPENSSH PRIVATE KEY-----"
    }

    private fun DataOutputStream.string(bytes: ByteArray) {
        writeInt(bytes.size)
        write(bytes)
    }
}

/*
 * Holds the device's key seed, public key, public key line and fingerprint, and on request turns
 * the seed and public key into OpenSSH private key lines.
 */
package ai.zalvara.tunnel;

import java.util.Arrays;
import kotlin.jvm.internal.Intrinsics;

/** The device identity; equality uses only the fingerprint. */
public final class Identity {
    public final byte[] seed;
    public final byte[] publicKey;
    public final String publicLine;
    public final String fingerprint;

    public Identity(byte[] seed, byte[] publicKey, String publicLine, String fingerprint) {
        // Only the two strings are null-checked; seed and publicKey are stored by reference as
        // given.
        Intrinsics.checkNotNullParameter(publicLine, "publicLine");
        Intrinsics.checkNotNullParameter(fingerprint, "fingerprint");
        this.seed = seed;
        this.publicKey = publicKey;
        this.publicLine = publicLine;
        this.fingerprint = fingerprint;
    }

    /** The OpenSSH private key the ssh outbound takes, one element per line. */
    public final java.util.List<String> privateKeyLines() {
        return OpenSshKeys.privateKeyPem(this.seed, this.publicKey, "vseti-install");
    }

    @Override
    public final boolean equals(Object other) {
        // Two identities with the same fingerprint are equal even if their key bytes differ, and
        // hashCode likewise uses only the fingerprint.
        if ((other instanceof Identity) && Intrinsics.areEqual(this.fingerprint, ((Identity) other).fingerprint)) {
            return true;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        return this.fingerprint.hashCode();
    }

    @Override
    public final String toString() {
        return "Identity(seed=" + Arrays.toString(this.seed) + ", publicKey=" + Arrays.toString(this.publicKey) + ", publicLine=" + this.publicLine + ", fingerprint=" + this.fingerprint + ')';
    }
}

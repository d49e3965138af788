/*
 * Pairs a private key string with its public key string as an immutable value; both must be
 * non-null, equality compares both strings, and toString prints both in full.
 */
package ai.zalvara.tunnel;

import kotlin.jvm.internal.Intrinsics;

public final class AwgIdentity {
    public final String privateKey;
    public final String publicKey;

    public AwgIdentity(String privateKey, String publicKey) {
        // The Kotlin checks throw on a null argument before any field is set, so hashCode can call
        // hashCode on both keys without null checks.
        Intrinsics.checkNotNullParameter(privateKey, "privateKey");
        Intrinsics.checkNotNullParameter(publicKey, "publicKey");
        this.privateKey = privateKey;
        this.publicKey = publicKey;
    }

    public final boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AwgIdentity)) return false;
        AwgIdentity other = (AwgIdentity) o;
        if (!Intrinsics.areEqual(this.privateKey, other.privateKey)) return false;
        if (!Intrinsics.areEqual(this.publicKey, other.publicKey)) return false;
        return true;
    }

    public final int hashCode() {
        return this.publicKey.hashCode() + (this.privateKey.hashCode() * 31);
    }

    public final String toString() {
        return "Identity(privateKey=" + this.privateKey + ", publicKey=" + this.publicKey + ")";
    }
}

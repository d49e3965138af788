/*
 * Value type implementing HostPreference that names a single host; equality, hash and text all
 * depend only on that non-null host string.
 */
package ai.zalvara.tunnel;

import kotlin.jvm.internal.Intrinsics;

public final class PreferHost implements HostPreference {
    public final String host;

    @Override
    public final String toString() {
        return "Prefer(host=" + this.host + ")";
    }

    @Override
    public final int hashCode() {
        return this.host.hashCode();
    }

    @Override
    public final boolean equals(Object other) {
        if (this != other) {
            if (!(other instanceof PreferHost)) {
                return false;
            }
            if (!Intrinsics.areEqual(this.host, ((PreferHost) other).host)) {
                return false;
            }
        }
        return true;
    }

    public PreferHost(String host) {
        // A null host throws here at construction, which lets hashCode call host.hashCode()
        // without a null check.
        Intrinsics.checkNotNullParameter(host, "host");
        this.host = host;
    }
}

package ai.zalvara.tunnel;

import kotlin.jvm.internal.Intrinsics;

public final class LinkReading {
    public final boolean graceExpired;
    /**
     * up is tri-state: null means unknown and equals only another null.
     */
    public final Boolean up;
    public final boolean stalled;

    public LinkReading(Boolean up, boolean graceExpired, boolean stalled) {
        this.up = up;
        this.graceExpired = graceExpired;
        this.stalled = stalled;
    }

    /**
     * The grace has expired once the session has run [graceMs] and the link was last up [graceMs]
     * or more ago, or never. A null session age means no session, which never expires.
     */
    public static LinkReading of(Boolean up, Long sessionAgeMs, Long staleness, long graceMs) {
        boolean expired = sessionAgeMs != null && sessionAgeMs >= graceMs
                && (staleness == null || staleness >= graceMs);
        return new LinkReading(up, expired, false);
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof LinkReading)) {
            return false;
        }
        LinkReading linkReading = (LinkReading) obj;
        if (!Intrinsics.areEqual(this.up, linkReading.up)) {
            return false;
        }
        if (this.graceExpired != linkReading.graceExpired) {
            return false;
        }
        return this.stalled == linkReading.stalled;
    }

    public final int hashCode() {
        Boolean bool = this.up;
        // Example: with up null and both flags false the hash is (1237 + 0) * 31 + 1237 = 39584,
        // since Boolean false hashes to 1237.
        return ((Boolean.hashCode(this.graceExpired) + ((bool == null ? 0 : bool.hashCode()) * 31)) * 31) + Boolean.hashCode(this.stalled);
    }

    public final String toString() {
        return "LinkReading(up=" + this.up + ", graceExpired=" + this.graceExpired + ", stalled=" + this.stalled + ")";
    }
}

/*
 * Holds a host, a road and an optional Long time as an immutable value with field-wise equality.
 * Any of the three fields may be null, and equals, hashCode and toString all handle null fields
 * without throwing.
 */
package ai.zalvara.tunnel;

import kotlin.jvm.internal.Intrinsics;

/** Last endpoint pinned for a line: host, road and the time it was set. */
public final class Pin {
    public final String host;
    public final String road;
    public final Long at;

    public Pin(String host, String road, Long at) {
        this.host = host;
        this.road = road;
        this.at = at;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Pin)) {
            return false;
        }
        Pin other = (Pin) o;
        // Intrinsics.areEqual compares null-safely, so two pins whose host is null on both sides
        // still match at this step.
        if (!Intrinsics.areEqual(host, other.host)) {
            return false;
        }
        if (!Intrinsics.areEqual(road, other.road)) {
            return false;
        }
        if (!Intrinsics.areEqual(at, other.at)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        String host = this.host;
        // Uses the usual 31-multiplier scheme with null counting as 0, so a pin with all three
        // fields null hashes to 0. Equal pins get equal hashes because the same three fields feed
        // both methods.
        int result = (host == null ? 0 : host.hashCode()) * 31;
        String road = this.road;
        int result1 = (result + (road == null ? 0 : road.hashCode())) * 31;
        Long at = this.at;
        return result1 + (at != null ? at.hashCode() : 0);
    }

    @Override
    public final String toString() {
        return "Pin(host=" + host + ", road=" + road + ", at=" + at + ")";
    }
}

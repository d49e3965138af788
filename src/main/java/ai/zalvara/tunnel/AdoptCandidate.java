/*
 * Wraps one TransportCandidate as a ResultMarker value whose equality, hash code and string form
 * all come from that candidate.
 */
package ai.zalvara.tunnel;

import kotlin.jvm.internal.Intrinsics;

public final class AdoptCandidate implements ResultMarker {

    public final TransportCandidate candidate;

    public AdoptCandidate(TransportCandidate transportCandidate) {
        this.candidate = transportCandidate;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof AdoptCandidate)) {
            return false;
        }
        // Uses the null-aware areEqual, so two wrappers count as equal whenever their candidates
        // are equal.
        return Intrinsics.areEqual(this.candidate, ((AdoptCandidate) obj).candidate);
    }

    public final int hashCode() {
        return this.candidate.hashCode();
    }

    public final String toString() {
        return "Adopt(candidate=" + this.candidate + ")";
    }
}

/*
 * Toolbar or dialog code can pass this around as one object holding a single TransportCandidate.
 * It prints as Confirm(candidate=...) using the candidate's own toString.
 */
package ai.zalvara.tunnel;

/**
 * Wraps one TransportCandidate; equality and hash defer to it entirely. hashCode needs candidate to be
 * non-null.
 */
public final class Confirm {
    public final TransportCandidate candidate;

    public Confirm(TransportCandidate candidate) {
        this.candidate = candidate;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Confirm)) {
            return false;
        }
        Confirm confirm = (Confirm) obj;

        // areEqual counts two null candidates as equal; otherwise it calls the candidate's equals.
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.candidate, confirm.candidate)) {
            return false;
        }
        return true;
    }

    public final int hashCode() {
        return this.candidate.hashCode();
    }

    public final String toString() {
        return "Confirm(candidate=" + this.candidate + ")";
    }
}

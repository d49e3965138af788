package ai.zalvara.tunnel;

/**
 * Wraps one Candidate; equality and hash defer to it entirely. hashCode needs candidate to be
 * non-null.
 */
public final class Confirm {
    public final Candidate candidate;

    public Confirm(Candidate candidate) {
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

        if (!p2.h_2.a(this.candidate, confirm.candidate)) {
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

/*
 * Immutable value pairing an integer loss percentage with a median time in milliseconds. It
 * compares and hashes by both fields.
 */
package ai.zalvara.tunnel;

public final class PingReading {
    public final int lossPct;
    public final double medianMs;

    public PingReading(int i, double d) {
        this.lossPct = i;
        this.medianMs = d;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof PingReading)) {
            return false;
        }
        PingReading pingReading = (PingReading) obj;
        // Double.compare counts NaN as equal to NaN and keeps 0.0 apart from -0.0, so equals stays
        // consistent with hashCode.
        return this.lossPct == pingReading.lossPct && Double.compare(this.medianMs, pingReading.medianMs) == 0;
    }

    public final int hashCode() {
        // The hash is 31 times the loss hash plus the Double hash. For example, a loss of 2
        // contributes 62.
        int iHashCode = Integer.hashCode(this.lossPct) * 31;
        Double dValueOf = Double.valueOf(this.medianMs);
        return dValueOf.hashCode() + iHashCode;
    }

    public final String toString() {
        return "Reading(lossPct=" + this.lossPct + ", medianMs=" + this.medianMs + ")";
    }
}

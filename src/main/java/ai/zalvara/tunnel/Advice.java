/*
 * Immutable value holding a BandKind clue, a band string and a weak flag, compared field by field,
 * so two instances with the same three values are equal and hash alike.
 */
package ai.zalvara.tunnel;

import kotlin.jvm.internal.Intrinsics;

public final class Advice {
    public final BandKind clue;
    public final String band;
    public final boolean weak;

    public Advice(BandKind clue, String band, boolean weak) {
        this.clue = clue;
        this.band = band;
        this.weak = weak;
    }

    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Advice)) {
            return false;
        }
        Advice that = (Advice) other;
        return this.clue == that.clue && Intrinsics.areEqual(this.band, that.band) && this.weak == that.weak;
    }

    public final int hashCode() {
        // A null band hashes as 0 and equals another null band, but a null clue throws here.
        return Boolean.hashCode(this.weak) + ((((this.clue.hashCode() * 31) + (this.band == null ? 0 : this.band.hashCode())) * 31) + 0);
    }

    public final String toString() {
        return "Advice(clue=" + this.clue + ", band=" + this.band + ", weak=" + this.weak + ")";
    }
}

/*
 * Immutable result with an optional source, an optional ours flag and an exhausted flag, built
 * either directly or through a bitmask constructor.
 */
package ai.zalvara.tunnel;

public final class VantageCheck {
    /**
     * Mask 7 sets all three bits, so EMPTY has a null source, a null ours and exhausted false.
     */
    public static final VantageCheck EMPTY = new VantageCheck(null, null, 7);

    public final String source;

    public final Boolean ours;

    public final boolean exhausted;

    public VantageCheck(String str, Boolean bool, int i) {
        // Bit 1 nulls source, bit 2 nulls ours, and exhausted is true only when bit 4 is clear.
        // For example, mask 3 gives both nulls with exhausted true, and mask 0 keeps both
        // arguments with exhausted true.
        this((i & 1) != 0 ? null : str, (i & 2) != 0 ? null : bool, (i & 4) == 0);
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof VantageCheck)) {
            return false;
        }
        VantageCheck vantageCheck = (VantageCheck) obj;
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.source, vantageCheck.source)) {
            return false;
        }
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.ours, vantageCheck.ours)) {
            return false;
        }
        return this.exhausted == vantageCheck.exhausted;
    }

    public final int hashCode() {
        String str = this.source;
        int iHashCode = (str == null ? 0 : str.hashCode()) * 31;
        Boolean bool = this.ours;
        // Nulls hash as 0, and the fold is (hash(source) × 31 + hash(ours)) × 31 +
        // hash(exhausted).
        return Boolean.hashCode(this.exhausted) + ((iHashCode + (bool != null ? bool.hashCode() : 0)) * 31);
    }

    public final String toString() {
        return "VantageCheck(src=" + this.source + ", ours=" + this.ours + ", exhausted=" + this.exhausted + ")";
    }

    public VantageCheck(String str, Boolean bool, boolean z) {
        this.source = str;
        this.ours = bool;
        this.exhausted = z;
    }
}

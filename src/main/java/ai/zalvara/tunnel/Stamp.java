/*
 * Immutable record of a time, a mode, an optional boot value and a build string. equals compares
 * all four fields, in the order at, mode, boot, build, and hashCode folds them in the same order.
 * The constructor instead takes boot before mode.
 */
package ai.zalvara.tunnel;

public final class Stamp {
    public final long at;

    public final String mode;

    public final Long boot;

    public final String build;

    /**
     * The argument order is at, boot, mode, build, so a call that swaps boot and mode would store
     * the wrong values.
     */
    public Stamp(long at, Long boot, String mode, String build) {
        this.at = at;
        this.mode = mode;
        this.boot = boot;
        this.build = build;
    }

    public final int hashCode() {
        // A null boot or build adds 0 at its step of the hash.
        int hashCombineString = ViewFactory.hashCombineString(Long.hashCode(this.at) * 31, 31, this.mode);
        int iHashCode = (hashCombineString + (this.boot == null ? 0 : this.boot.hashCode())) * 31;
        String str = this.build;
        // build is added after the last multiply, so it is not scaled by 31.
        return iHashCode + (str != null ? str.hashCode() : 0);
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Stamp)) {
            return false;
        }
        Stamp stamp = (Stamp) obj;
        if (this.at != stamp.at) {
            return false;
        }
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.mode, stamp.mode)) {
            return false;
        }
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.boot, stamp.boot)) {
            return false;
        }
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.build, stamp.build)) {
            return false;
        }
        return true;
    }

    public final String toString() {
        return "Stamp(at=" + this.at + ", mode=" + this.mode + ", boot=" + this.boot + ", build=" + this.build + ")";
    }
}

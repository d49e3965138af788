/*
 * Immutable notice record with a required kind and text, a sequence number and an optional
 * untilBuild, compared by value over all four fields.
 */
package ai.zalvara.tunnel;

import kotlin.jvm.internal.Intrinsics;

public final class UrgentNotice {
    public final String kind;
    public final long seq;
    public final String text;
    public final Long untilBuild;

    /**
     * Kind and text are null-checked here, so hashCode can call their hashCode without a guard;
     * untilBuild may still be null.
     */
    public UrgentNotice(long seq, Long untilBuild, String kind, String text) {
        Intrinsics.checkNotNullParameter(kind, "kind");
        Intrinsics.checkNotNullParameter(text, "text");
        this.kind = kind;
        this.seq = seq;
        this.text = text;
        this.untilBuild = untilBuild;
    }

    @Override
    public final int hashCode() {
        int hash = kind.hashCode() * 31;
        // Chains kind, seq and text through the ViewFactory helpers with multiplier 31, then adds
        // untilBuild's hash, or 0 when it is null.
        int mixed = ViewFactory.hashCombineString(ViewFactory.hashCombineLong(seq, hash, 31), 31, text);
        Long untilBuild = this.untilBuild;
        return mixed + (untilBuild == null ? 0 : untilBuild.hashCode());
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof UrgentNotice)) {
            return false;
        }
        UrgentNotice other = (UrgentNotice) obj;
        if (!Intrinsics.areEqual(kind, other.kind)) {
            return false;
        }
        if (seq != other.seq) {
            return false;
        }
        if (!Intrinsics.areEqual(text, other.text)) {
            return false;
        }
        if (!Intrinsics.areEqual(untilBuild, other.untilBuild)) {
            return false;
        }
        return true;
    }

    @Override
    public final String toString() {
        // Lists all four fields in declaration order, which differs from the constructor's
        // argument order.
        return "UrgentNotice(kind=" + kind + ", seq=" + seq + ", text=" + text + ", untilBuild=" + untilBuild + ")";
    }
}

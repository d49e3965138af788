package ai.zalvara.tunnel;

/**
 * kind and text are required non-null; untilBuild may be null. Equality covers all four fields.
 */
public final class UrgentNotice {
    public final String kind;
    public final long seq;
    public final String text;
    public final Long untilBuild;

    public UrgentNotice(long seq, Long untilBuild, String kind, String text) {
        p2.h_2.e(kind, "kind");
        p2.h_2.e(text, "text");
        this.kind = kind;
        this.seq = seq;
        this.text = text;
        this.untilBuild = untilBuild;
    }

    @Override
    public final int hashCode() {
        int hash = kind.hashCode() * 31;
        // Folds kind, seq and text in order with multiplier 31. A null untilBuild adds 0.
        int mixed = DataClassSupport.mixString(DataClassSupport.mixLong(seq, hash, 31), 31, text);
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
        if (!p2.h_2.a(kind, other.kind)) {
            return false;
        }
        if (seq != other.seq) {
            return false;
        }
        if (!p2.h_2.a(text, other.text)) {
            return false;
        }
        if (!p2.h_2.a(untilBuild, other.untilBuild)) {
            return false;
        }
        return true;
    }

    @Override
    public final String toString() {
        return "UrgentNotice(kind=" + kind + ", seq=" + seq + ", text=" + text + ", untilBuild=" + untilBuild + ")";
    }
}

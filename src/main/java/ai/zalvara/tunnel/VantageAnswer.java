/*
 * Immutable pair of a source string and a flag named ours, equal only when both match.
 */
package ai.zalvara.tunnel;

public final class VantageAnswer {
    public final String source;

    public final boolean ours;

    public VantageAnswer(String str, boolean z) {
        this.source = str;
        this.ours = z;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof VantageAnswer)) {
            return false;
        }
        VantageAnswer vantageAnswer = (VantageAnswer) obj;
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.source, vantageAnswer.source)) {
            return false;
        }
        return this.ours == vantageAnswer.ours;
    }

    public final int hashCode() {
        // The hash is 31 × hash(source) + hash(ours); source is dereferenced, so it must be
        // non-null here even though equals handles null.
        return Boolean.hashCode(this.ours) + (this.source.hashCode() * 31);
    }

    public final String toString() {
        return "VantageAnswer(src=" + this.source + ", ours=" + this.ours + ")";
    }
}

package ai.zalvara.tunnel;

import kotlin.jvm.internal.Intrinsics;

public final class Verdict {
    /**
     * Both fields may be null, and a null refusal or target contributes 0 to the hash.
     */
    public Verdict(RefusalReason refusal, HostRoadPair target) {
        this.refusal = refusal;
        this.target = target;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Verdict)) {
            return false;
        }
        Verdict verdict = (Verdict) obj;
        if (this.refusal != verdict.refusal) {
            return false;
        }
        return Intrinsics.areEqual(this.target, verdict.target);
    }

    public final int hashCode() {
        RefusalReason refusalReason = this.refusal;
        // The 31 factor applies only to a non-null refusal, and target is added without it.
        return (refusalReason == null ? 0 : refusalReason.hashCode() * 31) + (this.target != null ? this.target.hashCode() : 0);
    }

    public final String toString() {
        return "Verdict(refusal=" + this.refusal + ", target=" + this.target + ")";
    }

    public final RefusalReason refusal;
    public final HostRoadPair target;
}

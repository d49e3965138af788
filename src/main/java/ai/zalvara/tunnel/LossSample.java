package ai.zalvara.tunnel;

import kotlin.jvm.internal.Intrinsics;

public final class LossSample {
    /**
     * lossPct may be null. equals matches null only to null, hashCode counts it as 0, and toString
     * prints the name Seen.
     */
    public final Integer lossPct;
    public final long atMs;

    public LossSample(Integer num, long atMs) {
        this.lossPct = num;
        this.atMs = atMs;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof LossSample)) {
            return false;
        }
        LossSample seen = (LossSample) obj;
        if (!Intrinsics.areEqual(this.lossPct, seen.lossPct)) {
            return false;
        }
        return this.atMs == seen.atMs;
    }

    public final int hashCode() {
        Integer num = this.lossPct;
        return Long.hashCode(this.atMs) + ((num == null ? 0 : num.hashCode()) * 31);
    }

    public final String toString() {
        return "Seen(lossPct=" + this.lossPct + ", atMs=" + this.atMs + ")";
    }
}

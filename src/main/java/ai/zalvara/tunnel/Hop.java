/*
 * Holds one hop's loss percentage and round-trip time, either of which may be null, plus a
 * freshness flag. Equality covers all three fields, and two nulls count as equal.
 */
package ai.zalvara.tunnel;

import kotlin.jvm.internal.Intrinsics;

public final class Hop {
    public final Integer lossPct;
    public final Double rttMs;
    public final boolean fresh;

    public Hop(Integer lossPct, Double rttMs, boolean fresh) {
        this.lossPct = lossPct;
        this.rttMs = rttMs;
        this.fresh = fresh;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Hop)) {
            return false;
        }
        Hop other = (Hop) o;
        if (!Intrinsics.areEqual(lossPct, other.lossPct)) {
            return false;
        }
        if (!Intrinsics.areEqual(rttMs, other.rttMs)) {
            return false;
        }
        return fresh == other.fresh;
    }

    @Override
    public final int hashCode() {
        Integer lossPct = this.lossPct;
        // A null field hashes as 0; for example, null loss, null rtt and fresh true give (0 * 31 +
        // 0) * 31 + 1231 = 1231.
        int i = (lossPct == null ? 0 : lossPct.hashCode()) * 31;
        Double rttMs = this.rttMs;
        int i1 = (i + (rttMs != null ? rttMs.hashCode() : 0)) * 31;
        return Boolean.hashCode(fresh) + i1;
    }

    @Override
    public final String toString() {
        return "Hop(lossPct=" + lossPct + ", rttMs=" + rttMs + ", fresh=" + fresh + ")";
    }
}

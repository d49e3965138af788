/*
 * Immutable snapshot of link readings, each null when unknown, plus a millisecond timestamp atMs.
 * equals and hashCode cover all seven fields, while isEmpty looks only at the six readings.
 */
package ai.zalvara.tunnel;

import kotlin.jvm.internal.Intrinsics;

public final class NetworkFacts {
    public final String band;
    public final Integer rssi;
    public final Integer linkMbps;
    public final Boolean partial;
    public final Integer lossPct;
    public final Double rttMs;
    public final long atMs;

    /**
     * Builds facts with every reading null, and bit 64 of i replaces j with 0. Example: (64, 500)
     * gives atMs 0, and (0, 500) keeps 500.
     */
    public NetworkFacts(int i, long j) {
        this(null, null, null, null, null, null, (i & 64) != 0 ? 0L : j);
    }

    public NetworkFacts(String str, Integer num, Integer num2, Boolean bool, Integer num3, Double d, long j) {
        this.band = str;
        this.rssi = num;
        this.linkMbps = num2;
        this.partial = bool;
        this.lossPct = num3;
        this.rttMs = d;
        this.atMs = j;
    }

    /**
     * atMs is ignored here, so two empty snapshots taken at different times are both empty yet
     * unequal.
     */
    public final boolean isEmpty() {
        return this.band == null && this.rssi == null && this.linkMbps == null && this.partial == null && this.lossPct == null && this.rttMs == null;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof NetworkFacts)) {
            return false;
        }
        NetworkFacts networkFacts = (NetworkFacts) obj;
        // Readings are compared with null-safe equality, so two null readings match.
        return Intrinsics.areEqual(this.band, networkFacts.band) && Intrinsics.areEqual(this.rssi, networkFacts.rssi) && Intrinsics.areEqual(this.linkMbps, networkFacts.linkMbps) && Intrinsics.areEqual(this.partial, networkFacts.partial) && Intrinsics.areEqual(this.lossPct, networkFacts.lossPct) && Intrinsics.areEqual(this.rttMs, networkFacts.rttMs) && this.atMs == networkFacts.atMs;
    }

    public final int hashCode() {
        int hashCode = 0;
        String str = this.band;
        // A null band adds 0, and every other nullable field likewise adds 0 when null, so absent
        // readings hash consistently with equals.
        int hashCode2 = str == null ? 0 : str.hashCode() * 31;
        Integer num = this.rssi;
        int hashCode3 = (hashCode2 + (num == null ? 0 : num.hashCode())) * 31;
        Integer num2 = this.linkMbps;
        int hashCode4 = (hashCode3 + (num2 == null ? 0 : num2.hashCode())) * 31;
        Boolean bool = this.partial;
        int hashCode5 = (hashCode4 + (bool == null ? 0 : bool.hashCode())) * 31;
        Integer num3 = this.lossPct;
        int hashCode6 = (hashCode5 + (num3 == null ? 0 : num3.hashCode())) * 31;
        Double d = this.rttMs;
        if (d != null) {
            hashCode = d.hashCode();
        }
        // atMs joins last, added unscaled to the running value times 31.
        return Long.hashCode(this.atMs) + ((hashCode6 + hashCode) * 31);
    }

    public final String toString() {
        return "Facts(band=" + this.band + ", rssi=" + this.rssi + ", linkMbps=" + this.linkMbps + ", partial=" + this.partial + ", lossPct=" + this.lossPct + ", rttMs=" + this.rttMs + ", atMs=" + this.atMs + ")";
    }
}

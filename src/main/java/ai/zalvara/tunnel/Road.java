/*
 * Immutable record of one measured path. It holds a required transport name; optional kind,
 * region, network type, network key and sample size; a rate in kbps; a sample count; and a time
 * value at. equals and hashCode compare every field, so two samples that differ only in at are
 * distinct. RoadRows keys its deduplication by transport and picks the newest row by comparing at.
 */
package ai.zalvara.tunnel;

import kotlin.jvm.internal.Intrinsics;

public final class Road {
    public final String transport;
    public final String kind;
    public final String region;
    public final String netType;
    public final String networkKey;
    /**
     * Nullable; RoadRows.rowKey writes -1 for a null value.
     */
    public final Integer sampleBytes;
    public final int rateKbps;
    public final int samples;
    /**
     * Compared numerically in RoadRows.dedupeRoads, where the row with the larger value replaces
     * an older one for the same transport.
     */
    public final long at;

    public Road(String transport, String kind, String region, String netType, String networkKey, Integer sampleBytes, int rateKbps, int samples, long at) {
        // transport is the only field checked for null, because hashCode and the deduplication map
        // key use it directly.
        Intrinsics.checkNotNullParameter(transport, "transport");
        this.transport = transport;
        this.kind = kind;
        this.region = region;
        this.netType = netType;
        this.networkKey = networkKey;
        this.sampleBytes = sampleBytes;
        this.rateKbps = rateKbps;
        this.samples = samples;
        this.at = at;
    }

    @Override
    public final int hashCode() {
        int result = this.transport.hashCode() * 31;
        String str = this.kind;
        int result2 = 0;
        int hashCode = (result + (str == null ? 0 : str.hashCode())) * 31;
        String str2 = this.region;
        int hashCode2 = (hashCode + (str2 == null ? 0 : str2.hashCode())) * 31;
        String str3 = this.netType;
        int hashCode3 = (hashCode2 + (str3 == null ? 0 : str3.hashCode())) * 31;
        String str4 = this.networkKey;
        int hashCode4 = (hashCode3 + (str4 == null ? 0 : str4.hashCode())) * 31;
        Integer num = this.sampleBytes;
        if (num != null) {
            result2 = num.hashCode();
        }
        // Integer.hashCode returns the int itself, and Long.hashCode folds the high and low 32
        // bits, so at = 5 contributes 5.
        return ((((((hashCode4 + result2) * 31) + Integer.hashCode(this.rateKbps)) * 31) + Integer.hashCode(this.samples)) * 31) + Long.hashCode(this.at);
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Road(transport=").append(this.transport).append(", kind=").append(this.kind).append(", region=").append(this.region).append(", netType=").append(this.netType).append(", networkKey=");
        sb.append(this.networkKey).append(", sampleBytes=").append(this.sampleBytes).append(", rateKbps=").append(this.rateKbps).append(", samples=").append(this.samples);
        sb.append(", at=").append(this.at).append(")");
        return sb.toString();
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Road)) {
            return false;
        }
        Road road = (Road) other;
        if (!Intrinsics.areEqual(this.transport, road.transport)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.kind, road.kind)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.region, road.region)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.netType, road.netType)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.networkKey, road.networkKey)) {
            return false;
        }
        // Boxed sizes compare by value through areEqual; null matches only null.
        if (!Intrinsics.areEqual(this.sampleBytes, road.sampleBytes)) {
            return false;
        }
        if (this.rateKbps != road.rateKbps) {
            return false;
        }
        if (this.samples != road.samples) {
            return false;
        }
        return this.at == road.at;
    }
}

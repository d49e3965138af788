/*
 * Holds six optional doubles, a download fraction and Mbps bounds for download and upload, with
 * value equality. equals compares field by field. hashCode folds the field hashes with the usual
 * multiply-by-31 scheme, and toString prints every field. Nothing is validated: any field may be
 * null, negative or NaN.
 */
package ai.zalvara.tunnel;

import kotlin.jvm.internal.Intrinsics;

/**
 * Every field may be null; nulls equal nulls and add 0 to the hash.
 */
public final class BandwidthPolicy {
    public final Double fraction;

    public final Double floorDownMbps;

    public final Double maxDownMbps;

    public final Double upOfDown;

    public final Double minUpMbps;

    public final Double maxUpMbps;

    /**
     * Values are stored exactly as given, with no range or order checks between floor and max.
     */
    public BandwidthPolicy(Double fraction, Double floorDownMbps, Double maxDownMbps, Double upOfDown, Double minUpMbps, Double maxUpMbps) {
        this.fraction = fraction;
        this.floorDownMbps = floorDownMbps;
        this.maxDownMbps = maxDownMbps;
        this.upOfDown = upOfDown;
        this.minUpMbps = minUpMbps;
        this.maxUpMbps = maxUpMbps;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof BandwidthPolicy)) {
            return false;
        }
        BandwidthPolicy other = (BandwidthPolicy) obj;
        // areEqual treats two nulls as equal and otherwise uses Double.equals. So NaN equals NaN,
        // and 0.0 and -0.0 differ.
        if (!Intrinsics.areEqual(this.fraction, other.fraction)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.floorDownMbps, other.floorDownMbps)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.maxDownMbps, other.maxDownMbps)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.upOfDown, other.upOfDown)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.minUpMbps, other.minUpMbps)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.maxUpMbps, other.maxUpMbps)) {
            return false;
        }
        return true;
    }

    /**
     * With all six fields null the result is 0; no final multiply follows the last field.
     */
    public final int hashCode() {
        Double d = this.fraction;
        // Each step adds the next field's hash (0 for null), then multiplies by 31, and int
        // overflow simply wraps. Example: with only fraction set to a value whose hash is h, the
        // result is h·31⁵.
        int iHashCode = (d == null ? 0 : d.hashCode()) * 31;
        Double d2 = this.floorDownMbps;
        int iHashCode2 = (iHashCode + (d2 == null ? 0 : d2.hashCode())) * 31;
        Double d3 = this.maxDownMbps;
        int iHashCode3 = (iHashCode2 + (d3 == null ? 0 : d3.hashCode())) * 31;
        Double d4 = this.upOfDown;
        int iHashCode4 = (iHashCode3 + (d4 == null ? 0 : d4.hashCode())) * 31;
        Double d5 = this.minUpMbps;
        int iHashCode5 = (iHashCode4 + (d5 == null ? 0 : d5.hashCode())) * 31;
        Double d6 = this.maxUpMbps;
        // The last field's hash is added unmultiplied, so fields set only here give just that
        // hash. For example, only maxUpMbps set to a value with hash q gives q.
        return iHashCode5 + (d6 != null ? d6.hashCode() : 0);
    }

    public final String toString() {
        // Prints as Policy(...), not BandwidthPolicy, so log searches should use that name.
        return "Policy(fraction=" + this.fraction + ", floorDownMbps=" + this.floorDownMbps + ", maxDownMbps=" + this.maxDownMbps + ", upOfDown=" + this.upOfDown + ", minUpMbps=" + this.minUpMbps + ", maxUpMbps=" + this.maxUpMbps + ")";
    }
}

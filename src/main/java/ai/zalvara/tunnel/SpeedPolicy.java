/*
 * Immutable holder of twenty-two optional tuning values, each a boxed Double, Integer, Long or
 * Boolean that may be null. It only stores and compares them: the constructor takes them in field
 * order, and equals and hashCode treat the whole set as one value. Six hy2 fields also have
 * getters, while the rest are read as public fields. Adding a field means updating the
 * constructor, equals, hashCode and toString together, or equal policies could hash differently.
 */
package ai.zalvara.tunnel;

import kotlin.jvm.internal.Intrinsics;

/**
 * Speed policy settings. Every field is nullable.
 */
public final class SpeedPolicy {
    /**
     * A null setting and 0.0 both add 0 to hashCode but are unequal in equals, which is allowed
     * because only equal objects need equal hashes.
     */
    public final Double floorKbps;
    public final Double relativeFraction;
    /**
     * windowSeconds, raceWindowSeconds and probeIntervalSeconds are Double and can hold fractions,
     * whereas raceTotalSeconds, memoryExpirySeconds and rejectSeconds are whole-number Long
     * values.
     */
    public final Double windowSeconds;
    public final Double probeIntervalSeconds;
    /**
     * Integer settings hash to their own value, so a probeBytes of 4096 contributes exactly 4096
     * before the multiplications that follow.
     */
    public final Integer probeBytes;
    public final Double raceWindowSeconds;
    public final Integer raceCeilingBytes;
    public final Integer raceMaxCandidates;
    /**
     * Long settings hash as value ^ (value >>> 32), so 5 hashes to 5, while values above 2^32 mix
     * both halves.
     */
    public final Long raceTotalSeconds;
    public final Long memoryExpirySeconds;
    public final Long rejectSeconds;
    /**
     * Boolean settings hash to 1231 for true, 1237 for false and 0 when null.
     */
    public final Boolean autoMove;
    public final Boolean roadPass;
    public final Boolean lossWithhold;
    public final Double lossWithholdPct;
    public final Double hy2Fraction;
    public final Double hy2FloorDownMbps;
    public final Double hy2MaxDownMbps;
    public final Double hy2UpOfDown;
    public final Double hy2MinUpMbps;
    public final Double hy2MaxUpMbps;
    public final Double margin;

    /**
     * Arguments arrive by position in field order; many neighbours share a boxed type, so swapping
     * two of them still compiles.
     */
    public SpeedPolicy(Double floorKbps, Double relativeFraction, Double windowSeconds, Double probeIntervalSeconds, Integer probeBytes, Double raceWindowSeconds, Integer raceCeilingBytes, Integer raceMaxCandidates, Long raceTotalSeconds, Long memoryExpirySeconds, Long rejectSeconds, Boolean autoMove, Boolean roadPass, Boolean lossWithhold, Double lossWithholdPct, Double hy2Fraction, Double hy2FloorDownMbps, Double hy2MaxDownMbps, Double hy2UpOfDown, Double hy2MinUpMbps, Double hy2MaxUpMbps, Double margin) {
        this.floorKbps = floorKbps;
        this.relativeFraction = relativeFraction;
        this.windowSeconds = windowSeconds;
        this.probeIntervalSeconds = probeIntervalSeconds;
        this.probeBytes = probeBytes;
        this.raceWindowSeconds = raceWindowSeconds;
        this.raceCeilingBytes = raceCeilingBytes;
        this.raceMaxCandidates = raceMaxCandidates;
        this.raceTotalSeconds = raceTotalSeconds;
        this.memoryExpirySeconds = memoryExpirySeconds;
        this.rejectSeconds = rejectSeconds;
        this.autoMove = autoMove;
        this.roadPass = roadPass;
        this.lossWithhold = lossWithhold;
        this.lossWithholdPct = lossWithholdPct;
        this.hy2Fraction = hy2Fraction;
        this.hy2FloorDownMbps = hy2FloorDownMbps;
        this.hy2MaxDownMbps = hy2MaxDownMbps;
        this.hy2UpOfDown = hy2UpOfDown;
        this.hy2MinUpMbps = hy2MinUpMbps;
        this.hy2MaxUpMbps = hy2MaxUpMbps;
        this.margin = margin;
    }

    /**
     * Getters exist only for the six hy2 fields and return the stored box, so a null passes
     * through unchanged.
     */
    public final Double getHy2FloorDownMbps() {
        return this.hy2FloorDownMbps;
    }

    public final Double getHy2Fraction() {
        return this.hy2Fraction;
    }

    public final Double getHy2MaxDownMbps() {
        return this.hy2MaxDownMbps;
    }

    public final Double getHy2MaxUpMbps() {
        return this.hy2MaxUpMbps;
    }

    public final Double getHy2MinUpMbps() {
        return this.hy2MinUpMbps;
    }

    public final Double getHy2UpOfDown() {
        return this.hy2UpOfDown;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof SpeedPolicy) {
            SpeedPolicy config = (SpeedPolicy) obj;
            // Intrinsics.areEqual checks for null and then calls equals, so Doubles compare by bit
            // pattern: NaN equals NaN, while 0.0 and -0.0 are unequal.
            if (Intrinsics.areEqual(this.floorKbps, config.floorKbps) && Intrinsics.areEqual(this.relativeFraction, config.relativeFraction) && Intrinsics.areEqual(this.windowSeconds, config.windowSeconds) && Intrinsics.areEqual(this.probeIntervalSeconds, config.probeIntervalSeconds) && Intrinsics.areEqual(this.probeBytes, config.probeBytes) && Intrinsics.areEqual(this.raceWindowSeconds, config.raceWindowSeconds) && Intrinsics.areEqual(this.raceCeilingBytes, config.raceCeilingBytes) && Intrinsics.areEqual(this.raceMaxCandidates, config.raceMaxCandidates) && Intrinsics.areEqual(this.raceTotalSeconds, config.raceTotalSeconds) && Intrinsics.areEqual(this.memoryExpirySeconds, config.memoryExpirySeconds) && Intrinsics.areEqual(this.rejectSeconds, config.rejectSeconds) && Intrinsics.areEqual(this.autoMove, config.autoMove) && Intrinsics.areEqual(this.roadPass, config.roadPass) && Intrinsics.areEqual(this.lossWithhold, config.lossWithhold) && Intrinsics.areEqual(this.lossWithholdPct, config.lossWithholdPct) && Intrinsics.areEqual(this.hy2Fraction, config.hy2Fraction) && Intrinsics.areEqual(this.hy2FloorDownMbps, config.hy2FloorDownMbps) && Intrinsics.areEqual(this.hy2MaxDownMbps, config.hy2MaxDownMbps) && Intrinsics.areEqual(this.hy2UpOfDown, config.hy2UpOfDown) && Intrinsics.areEqual(this.hy2MinUpMbps, config.hy2MinUpMbps) && Intrinsics.areEqual(this.hy2MaxUpMbps, config.hy2MaxUpMbps) && Intrinsics.areEqual(this.margin, config.margin)) {
                return true;
            }
            return false;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Builds a base-31 polynomial over the fields in declaration order, wrapping on int
        // overflow. If only margin is set, the result is margin.hashCode(); if only floorKbps is
        // set, it is floorKbps.hashCode() times 31 to the 21st power, wrapped to 32 bits.
        int i;
        Double d = this.floorKbps;
        // i2 starts at 0 and only margin overwrites it, so a null margin adds nothing to the final
        // sum.
        int i2 = 0;
        if (d == null) {
            i = 0;
        } else {
            i = d.hashCode();
        }
        int i3 = i * 31;
        Double d2 = this.relativeFraction;
        int hashCode = d2 == null ? 0 : d2.hashCode();
        int i4 = (i3 + hashCode) * 31;
        Double d3 = this.windowSeconds;
        int hashCode2 = d3 == null ? 0 : d3.hashCode();
        int i5 = (i4 + hashCode2) * 31;
        Double d4 = this.probeIntervalSeconds;
        int hashCode3 = d4 == null ? 0 : d4.hashCode();
        int i6 = (i5 + hashCode3) * 31;
        Integer num = this.probeBytes;
        int hashCode4 = num == null ? 0 : num.hashCode();
        int i7 = (i6 + hashCode4) * 31;
        Double d5 = this.raceWindowSeconds;
        int hashCode5 = d5 == null ? 0 : d5.hashCode();
        int i8 = (i7 + hashCode5) * 31;
        Integer num2 = this.raceCeilingBytes;
        int hashCode6 = num2 == null ? 0 : num2.hashCode();
        int i9 = (i8 + hashCode6) * 31;
        Integer num3 = this.raceMaxCandidates;
        int hashCode7 = num3 == null ? 0 : num3.hashCode();
        int i10 = (i9 + hashCode7) * 31;
        Long l = this.raceTotalSeconds;
        int hashCode8 = l == null ? 0 : l.hashCode();
        int i11 = (i10 + hashCode8) * 31;
        Long l2 = this.memoryExpirySeconds;
        int hashCode9 = l2 == null ? 0 : l2.hashCode();
        int i12 = (i11 + hashCode9) * 31;
        Long l3 = this.rejectSeconds;
        int hashCode10 = l3 == null ? 0 : l3.hashCode();
        int i13 = (i12 + hashCode10) * 31;
        Boolean bool = this.autoMove;
        int hashCode11 = bool == null ? 0 : bool.hashCode();
        int i14 = (i13 + hashCode11) * 31;
        Boolean bool2 = this.roadPass;
        int hashCode12 = bool2 == null ? 0 : bool2.hashCode();
        int i15 = (i14 + hashCode12) * 31;
        Boolean bool3 = this.lossWithhold;
        int hashCode13 = bool3 == null ? 0 : bool3.hashCode();
        int i16 = (i15 + hashCode13) * 31;
        Double d6 = this.lossWithholdPct;
        int hashCode14 = d6 == null ? 0 : d6.hashCode();
        int i17 = (i16 + hashCode14) * 31;
        Double d7 = this.hy2Fraction;
        int hashCode15 = d7 == null ? 0 : d7.hashCode();
        int i18 = (i17 + hashCode15) * 31;
        Double d8 = this.hy2FloorDownMbps;
        int hashCode16 = d8 == null ? 0 : d8.hashCode();
        int i19 = (i18 + hashCode16) * 31;
        Double d9 = this.hy2MaxDownMbps;
        int hashCode17 = d9 == null ? 0 : d9.hashCode();
        int i20 = (i19 + hashCode17) * 31;
        Double d10 = this.hy2UpOfDown;
        int hashCode18 = d10 == null ? 0 : d10.hashCode();
        int i21 = (i20 + hashCode18) * 31;
        Double d11 = this.hy2MinUpMbps;
        int hashCode19 = d11 == null ? 0 : d11.hashCode();
        int i22 = (i21 + hashCode19) * 31;
        Double d12 = this.hy2MaxUpMbps;
        int hashCode20 = d12 == null ? 0 : d12.hashCode();
        int i23 = (i22 + hashCode20) * 31;
        Double d13 = this.margin;
        if (d13 != null) {
            i2 = d13.hashCode();
        }
        // Adds margin last without multiplying, which is why the first field's hash carries the
        // highest power of 31.
        return i23 + i2;
    }

    @Override
    public final String toString() {
        // Prints every field in declaration order and shows null as the text null; keep it in step
        // with equals when fields change.
        return "SpeedPolicy(floorKbps=" + this.floorKbps + ", relativeFraction=" + this.relativeFraction + ", windowSeconds=" + this.windowSeconds + ", probeIntervalSeconds=" + this.probeIntervalSeconds + ", probeBytes=" + this.probeBytes + ", raceWindowSeconds=" + this.raceWindowSeconds + ", raceCeilingBytes=" + this.raceCeilingBytes + ", raceMaxCandidates=" + this.raceMaxCandidates + ", raceTotalSeconds=" + this.raceTotalSeconds + ", memoryExpirySeconds=" + this.memoryExpirySeconds + ", rejectSeconds=" + this.rejectSeconds + ", autoMove=" + this.autoMove + ", roadPass=" + this.roadPass + ", lossWithhold=" + this.lossWithhold + ", lossWithholdPct=" + this.lossWithholdPct + ", hy2Fraction=" + this.hy2Fraction + ", hy2FloorDownMbps=" + this.hy2FloorDownMbps + ", hy2MaxDownMbps=" + this.hy2MaxDownMbps + ", hy2UpOfDown=" + this.hy2UpOfDown + ", hy2MinUpMbps=" + this.hy2MinUpMbps + ", hy2MaxUpMbps=" + this.hy2MaxUpMbps + ", margin=" + this.margin + ')';
    }
}

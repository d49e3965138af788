/*
 * Holds one switch between host/road pairs on a network: the pair before, the pair after, the rate
 * before the switch and the time in seconds. equals, hashCode and toString all cover the same five
 * fields.
 */
package ai.zalvara.tunnel;

import kotlin.jvm.internal.Intrinsics;

public final class RateJump {
    public final long atSeconds;
    public final double beforeRate;
    public final HostRoadPair from;
    public final String networkKey;
    public final HostRoadPair to;

    public RateJump(HostRoadPair hostRoadPair, HostRoadPair hostRoadPair2, double d, long j, String str) {
        // Only networkKey is checked; from and to may be null, and areEqual in equals handles
        // that.
        Intrinsics.checkNotNullParameter(str, "networkKey");
        this.from = hostRoadPair;
        this.to = hostRoadPair2;
        this.beforeRate = d;
        this.atSeconds = j;
        this.networkKey = str;
    }

    /**
     * from and to are not null-checked; a null one adds 0 here.
     */
    public final int hashCode() {
        // Mixes from, to, beforeRate, atSeconds and networkKey with factor 31, the same fields
        // equals compares, so equal jumps hash alike.
        return this.networkKey.hashCode() + ViewFactory.hashCombineLong(this.atSeconds, (Double.hashCode(this.beforeRate) + (((this.to == null ? 0 : this.to.hashCode()) + ((this.from == null ? 0 : this.from.hashCode()) * 31)) * 31)) * 31, 31);
    }

    public final String toString() {
        StringBuilder sb = new StringBuilder("Jump(from=");
        sb.append(this.from);
        sb.append(", to=");
        sb.append(this.to);
        sb.append(", beforeRate=");
        sb.append(this.beforeRate);
        sb.append(", atSeconds=");
        sb.append(this.atSeconds);
        sb.append(", networkKey=");
        return ViewFactory.appendTwoAndBuild(sb, this.networkKey, ")");
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof RateJump)) {
            return false;
        }
        RateJump rateJump = (RateJump) obj;
        // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, consistent
        // with Double.hashCode.
        return Intrinsics.areEqual(this.from, rateJump.from) && Intrinsics.areEqual(this.to, rateJump.to) && Double.compare(this.beforeRate, rateJump.beforeRate) == 0 && this.atSeconds == rateJump.atSeconds && Intrinsics.areEqual(this.networkKey, rateJump.networkKey);
    }
}

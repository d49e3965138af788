/*
 * Immutable rate value marked as TunnelMarker. Equality uses Double.compare, so NaN equals NaN and
 * 0.0 differs from -0.0, which matches Double.hashCode.
 */
package ai.zalvara.tunnel;

public final class RateResult implements TunnelMarker {
    public final double rateKBps;

    public RateResult(double rateKBps) {
        this.rateKBps = rateKBps;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof RateResult)) {
            return false;
        }
        return Double.compare(this.rateKBps, ((RateResult) obj).rateKBps) == 0;
    }

    public int hashCode() {
        return Double.hashCode(this.rateKBps);
    }

    public String toString() {
        return "Ok(rateKBps=" + this.rateKBps + ")";
    }
}

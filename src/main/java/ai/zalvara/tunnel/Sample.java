/*
 * Holds one rate reading with the time it was taken, as a value.
 */
package ai.zalvara.tunnel;

public final class Sample {
    public final double rate;
    public final long at;

    public Sample(double rate, long at) {
        this.rate = rate;
        this.at = at;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Sample)) return false;
        Sample other = (Sample) o;
        // Double.compare rather than == makes NaN equal to NaN and keeps 0.0 and -0.0 apart, which
        // matches Double.hashCode and keeps equal samples hashing alike.
        if (Double.compare(this.rate, other.rate) != 0) return false;
        if (this.at != other.at) return false;
        return true;
    }

    @Override
    public final int hashCode() {
        int hash = Double.hashCode(this.rate);
        int result = hash * 31;
        hash = Long.hashCode(this.at);
        return result + hash;
    }

    @Override
    public final String toString() {
        String text = "Sample(rate=" + this.rate + ", at=" + this.at + ")";
        return text;
    }
}

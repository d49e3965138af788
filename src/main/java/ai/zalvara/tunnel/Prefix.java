/*
 * Value pair of a bits count and a v4 flag. The constructor takes bits first, while equals,
 * hashCode and toString put v4 first. No range check is applied to bits.
 */
package ai.zalvara.tunnel;

public final class Prefix {
    public final boolean v4;
    public final int bits;

    public Prefix(int bits, boolean v4) {
        this.v4 = v4;
        this.bits = bits;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof Prefix)) return false;
        Prefix that = (Prefix) obj;
        return v4 == that.v4 && bits == that.bits;
    }

    public int hashCode() {
        // Example: v4 true and bits 24 hash to 1231 * 31 + 24 = 38185.
        int result = Boolean.hashCode(v4) * 31;
        return Integer.hashCode(bits) + result;
    }

    public String toString() {
        return "Prefix(v4=" + v4 + ", bits=" + bits + ")";
    }
}

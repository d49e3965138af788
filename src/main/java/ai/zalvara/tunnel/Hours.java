/*
 * Immutable wrapper for one int count. It is compared and hashed by that count alone, and toString
 * passes the count with "Hours(n=" and ")" to ViewFactory.concatIntBetween.
 */
package ai.zalvara.tunnel;

public final class Hours {

    /**
     * Has no range check, so zero or negative counts are kept as given.
     */
    public final int count;

    public Hours(int count) {
        this.count = count;
    }

    public final String toString() {
        return ViewFactory.concatIntBetween(this.count, "Hours(n=", ")");
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Hours)) {
            return false;
        }
        Hours hours = (Hours) obj;
        return this.count == hours.count;
    }

    public final int hashCode() {
        return Integer.hashCode(this.count);
    }
}

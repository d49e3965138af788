/*
 * Immutable wrapper for one int count. It is compared and hashed by that count alone, and toString
 * passes the count with "Days(n=" and ")" to ViewFactory.concatIntBetween.
 */
package ai.zalvara.tunnel;

public final class Days {

    /**
     * Has no range check, so zero or negative counts are kept as given.
     */
    public final int count;

    public Days(int count) {
        this.count = count;
    }

    public final String toString() {
        return ViewFactory.concatIntBetween(this.count, "Days(n=", ")");
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Days)) {
            return false;
        }
        Days days = (Days) obj;
        return this.count == days.count;
    }

    public final int hashCode() {
        return Integer.hashCode(this.count);
    }
}

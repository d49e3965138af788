/*
 * Wraps a single doors count as a value object: two instances are equal exactly when their counts
 * match, and the hash is that count itself.
 */
package ai.zalvara.tunnel;

public final class Applied {
    public final int doors;

    public Applied(int doors) {
        this.doors = doors;
    }

    @Override
    public final String toString() {
        String text = ViewFactory.concatIntBetween(this.doors, "Applied(doors=", ")");
        return text;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Applied)) return false;
        Applied other = (Applied) o;
        if (this.doors != other.doors) return false;
        return true;
    }

    @Override
    public final int hashCode() {
        // Integer.hashCode returns its argument, so Applied(4) hashes to 4.
        int hash = Integer.hashCode(this.doors);
        return hash;
    }
}

/*
 * Holds a minute count as an immutable value whose equality and hash depend only on that count.
 */
package ai.zalvara.tunnel;

public final class Minutes {
    public final int minutes;

    public Minutes(int minutes) {
        this.minutes = minutes;
    }

    @Override
    public final String toString() {
        String text = ViewFactory.concatIntBetween(this.minutes, "Minutes(n=", ")");
        return text;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Minutes)) return false;
        Minutes other = (Minutes) o;
        if (this.minutes != other.minutes) return false;
        return true;
    }

    @Override
    public final int hashCode() {
        // Integer.hashCode returns the count unchanged, so Minutes(15) hashes to 15 and equal
        // values share a hash.
        int hash = Integer.hashCode(this.minutes);
        return hash;
    }
}

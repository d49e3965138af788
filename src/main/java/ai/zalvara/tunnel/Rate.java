/*
 * Pairs an up and a down integer rate as a value, equal only when both match.
 */
package ai.zalvara.tunnel;

public final class Rate {
    public final int up;
    public final int down;

    public Rate(int up, int down) {
        this.up = up;
        this.down = down;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Rate)) return false;
        Rate other = (Rate) o;
        if (this.up != other.up) return false;
        if (this.down != other.down) return false;
        return true;
    }

    @Override
    public final int hashCode() {
        int hash = Integer.hashCode(this.up);
        int result = hash * 31;
        hash = Integer.hashCode(this.down);
        // Since Integer.hashCode returns its argument, this is up * 31 + down: Rate(2, 5) gives 2
        // * 31 + 5 = 67.
        return result + hash;
    }

    @Override
    public final String toString() {
        String text = "Rate(up=" + this.up + ", down=" + this.down + ")";
        return text;
    }
}

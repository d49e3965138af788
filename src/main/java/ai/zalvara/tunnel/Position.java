/*
 * Immutable pair of an int index and a time in seconds, equal only when both match.
 */
package ai.zalvara.tunnel;

public final class Position {
    public final int index;

    public final long atSeconds;

    public Position(int i, long j) {
        this.index = i;
        this.atSeconds = j;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Position)) {
            return false;
        }
        Position position = (Position) obj;
        if (this.index != position.index) {
            return false;
        }
        return this.atSeconds == position.atSeconds;
    }

    public final int hashCode() {
        // The hash is 31 × hash(index) + hash(atSeconds); for example, index 2 at 10 seconds gives
        // 31 × 2 + 10 = 72.
        return Long.hashCode(this.atSeconds) + (Integer.hashCode(this.index) * 31);
    }

    public final String toString() {
        return "Position(index=" + this.index + ", atSeconds=" + this.atSeconds + ")";
    }
}

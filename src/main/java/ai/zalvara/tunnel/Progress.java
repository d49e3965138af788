/*
 * Immutable pair of two byte counts, compared field by field and hashed as Long.hashCode(bytes) *
 * 31 + Long.hashCode(total). Nothing checks that bytes is at most total or that total is non-zero.
 */
package ai.zalvara.tunnel;

public final class Progress {
    public final long bytes;

    public final long total;

    public Progress(long bytes, long total) {
        this.bytes = bytes;
        this.total = total;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Progress)) {
            return false;
        }
        Progress progress = (Progress) obj;
        if (this.bytes != progress.bytes) {
            return false;
        }
        return this.total == progress.total;
    }

    public final int hashCode() {
        // Example: bytes 0 and total 0 hash to 0; bytes 1 and total 0 hash to 31.
        int iHashCode = Long.hashCode(this.bytes) * 31;
        return Long.hashCode(this.total) + iHashCode;
    }

    public final String toString() {
        return "Progress(bytes=" + this.bytes + ", total=" + this.total + ")";
    }
}

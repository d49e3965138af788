/*
 * Immutable value holding a handshake age in seconds and a received byte count, with equality and
 * hashing over both longs.
 */
package ai.zalvara.tunnel;

public final class LinkStatus {

    public final long handshakeAgeSeconds;

    public final long rxBytes;

    public LinkStatus(long j, long j2) {
        this.handshakeAgeSeconds = j;
        this.rxBytes = j2;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof LinkStatus)) {
            return false;
        }
        LinkStatus linkStatus = (LinkStatus) obj;
        if (this.handshakeAgeSeconds != linkStatus.handshakeAgeSeconds) {
            return false;
        }
        return this.rxBytes == linkStatus.rxBytes;
    }

    public final int hashCode() {
        // The hash is 31 × hash(handshakeAgeSeconds) + hash(rxBytes), so the same two numbers
        // placed in swapped fields usually hash differently.
        return Long.hashCode(this.rxBytes) + (Long.hashCode(this.handshakeAgeSeconds) * 31);
    }

    public final String toString() {
        return "Status(handshakeAgeSeconds=" + this.handshakeAgeSeconds + ", rxBytes=" + this.rxBytes + ")";
    }
}

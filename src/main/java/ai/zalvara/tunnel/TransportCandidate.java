/*
 * Immutable host and transport pair with value equality; both fields are required to be non-null.
 */
package ai.zalvara.tunnel;

import kotlin.jvm.internal.Intrinsics;

// Кандидат: хост и транспорт.
public final class TransportCandidate {
    public final String host;
    public final String transport;

    public TransportCandidate(String str, String str2) {
        Intrinsics.checkNotNullParameter(str, "host");
        Intrinsics.checkNotNullParameter(str2, "transport");
        this.host = str;
        this.transport = str2;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof TransportCandidate)) {
            return false;
        }
        TransportCandidate candidate = (TransportCandidate) other;
        return Intrinsics.areEqual(this.host, candidate.host) && Intrinsics.areEqual(this.transport, candidate.transport);
    }

    @Override
    public final int hashCode() {
        // host.hashCode() * 31 + transport.hashCode(), so swapping the two values generally
        // changes the hash.
        return this.transport.hashCode() + (this.host.hashCode() * 31);
    }

    @Override
    public final String toString() {
        return "Candidate(host=" + this.host + ", transport=" + this.transport + ")";
    }
}

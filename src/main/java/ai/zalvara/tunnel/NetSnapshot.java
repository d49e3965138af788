/*
 * Records a network snapshot: a timestamp at, a seen count and a list of samples, compared field
 * by field. The static copy builds a new snapshot that always takes the given at and, by mask
 * bits, either the given or the source's other fields.
 */
package ai.zalvara.tunnel;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class NetSnapshot {
    public final long at;
    public final int seen;
    public final List samples;

    public NetSnapshot(long at, int seen, List samples) {
        this.at = at;
        this.seen = seen;
        this.samples = samples;
    }

    // Copy helper: bit 2 of mask keeps the source's seen, bit 4 its samples.
    public static NetSnapshot copy(NetSnapshot source, long at, int seen, List samples, int mask) {
        // Example: mask 6 sets both bits, so copy(s, t, 0, null, 6) keeps s.seen and s.samples and
        // changes only at to t; mask 0 uses all given values.
        if ((mask & 2) != 0) {
            seen = source.seen;
        }

        if ((mask & 4) != 0) {
            samples = source.samples;
        }

        return new NetSnapshot(at, seen, samples);
    }

    @Override
    public final int hashCode() {
        int hash = Long.hashCode(this.at);
        int result = hash * 31;
        hash = ViewFactory.hashCombine(this.seen, result, 31);
        return this.samples.hashCode() + hash;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof NetSnapshot)) return false;
        NetSnapshot other = (NetSnapshot) o;
        if (this.at != other.at) return false;
        if (this.seen != other.seen) return false;
        if (!Intrinsics.areEqual(this.samples, other.samples)) return false;
        return true;
    }

    @Override
    public final String toString() {
        String text = "Net(at=" + this.at + ", seen=" + this.seen + ", samples=" + this.samples + ")";
        return text;
    }
}

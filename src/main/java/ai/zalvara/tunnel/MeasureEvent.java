/*
 * Wraps one TransportCandidate as an event value; two events are equal when their candidates are
 * equal under a null-safe comparison, and toString shows the candidate.
 */
package ai.zalvara.tunnel;

import kotlin.jvm.internal.Intrinsics;

public final class MeasureEvent {
    public final TransportCandidate candidate;

    public MeasureEvent(TransportCandidate candidate) {
        this.candidate = candidate;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof MeasureEvent)) return false;
        MeasureEvent other = (MeasureEvent) o;
        if (!Intrinsics.areEqual(this.candidate, other.candidate)) return false;
        return true;
    }

    @Override
    public final int hashCode() {
        // Reuses the candidate's hash, keeping hashing in step with equals.
        return this.candidate.hashCode();
    }

    @Override
    public final String toString() {
        String text = "Measure(candidate=" + this.candidate + ")";
        return text;
    }
}

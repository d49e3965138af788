/*
 * Carries a single ResultMarker outcome as an event value, equal to another event only when the
 * outcomes are equal.
 */
package ai.zalvara.tunnel;

import kotlin.jvm.internal.Intrinsics;

public final class FinishEvent {
    public final ResultMarker outcome;

    public FinishEvent(ResultMarker outcome) {
        this.outcome = outcome;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof FinishEvent)) return false;
        FinishEvent other = (FinishEvent) o;
        if (!Intrinsics.areEqual(this.outcome, other.outcome)) return false;
        return true;
    }

    @Override
    public final int hashCode() {
        // Delegates to the outcome's hash so events with equal outcomes hash alike, as equals
        // requires.
        return this.outcome.hashCode();
    }

    @Override
    public final String toString() {
        String text = "Finish(outcome=" + this.outcome + ")";
        return text;
    }
}

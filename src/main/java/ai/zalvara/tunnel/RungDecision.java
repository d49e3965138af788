/*
 * Pairs the chosen host/road pair with the rung that selected it; equals and hashCode use both
 * fields.
 */
package ai.zalvara.tunnel;

import kotlin.jvm.internal.Intrinsics;

// Итог выбора: пара для подключения и ступень (rung), на которой он сделан.
public final class RungDecision {
    public final HostRoadPair pair;
    public final SelectionSource rung;

    public RungDecision(HostRoadPair hostRoadPair, SelectionSource selectionSource) {
        Intrinsics.checkNotNullParameter(hostRoadPair, "pair");
        this.pair = hostRoadPair;
        this.rung = selectionSource;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof RungDecision)) {
            return false;
        }
        RungDecision decision = (RungDecision) other;
        // The rung is compared with ==, so it must be the same instance.
        return Intrinsics.areEqual(this.pair, decision.pair) && this.rung == decision.rung;
    }

    @Override
    public final int hashCode() {
        return this.rung.hashCode() + (this.pair.hashCode() * 31);
    }

    @Override
    public final String toString() {
        return "Decision(pair=" + this.pair + ", rung=" + this.rung + ")";
    }
}

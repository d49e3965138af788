/*
 * Holds an endpoint together with the SelectionSource rung that picked it, with value equality
 * over both fields.
 */
package ai.zalvara.tunnel;

import kotlin.jvm.internal.Intrinsics;

public final class Choice {
    public final Endpoint endpoint;
    public final SelectionSource rung;

    public Choice(Endpoint endpoint, SelectionSource rung) {
        this.endpoint = endpoint;
        this.rung = rung;
    }

    public final Endpoint getEndpoint() {
        return endpoint;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Choice)) {
            return false;
        }
        Choice other = (Choice) obj;
        if (!Intrinsics.areEqual(endpoint, other.endpoint)) {
            return false;
        }
        // Rung is compared by reference, so two choices match only when they hold the same rung
        // instance.
        return rung == other.rung;
    }

    @Override
    public final int hashCode() {
        // Mixes the same two fields equals compares, weighting endpoint by 31, so equal choices
        // hash alike.
        return rung.hashCode() + (endpoint.hashCode() * 31);
    }

    @Override
    public final String toString() {
        return "Choice(endpoint=" + endpoint + ", rung=" + rung + ")";
    }
}

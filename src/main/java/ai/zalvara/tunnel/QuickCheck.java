/*
 * Captures one speed check: tunnel and direct throughput in kbps, either of which may be absent,
 * whether a direct reading was requested, and a time in milliseconds. verdict turns these readings
 * into a PathHealth using fixed thresholds.
 */
package ai.zalvara.tunnel;

import kotlin.jvm.internal.Intrinsics;

public final class QuickCheck {
    public final Double tunnelKbps;
    public final Double directKbps;
    public final boolean directAsked;
    public final long atMs;

    public QuickCheck(Double tunnelKbps, Double directKbps, boolean directAsked, long atMs) {
        this.tunnelKbps = tunnelKbps;
        this.directKbps = directKbps;
        this.directAsked = directAsked;
        this.atMs = atMs;
    }

    /**
     * A missing tunnel reading counts as 0. Below 16 kbps the result is STALLED, or NO_INTERNET
     * when a direct reading was requested but none came back. From 16 up to 256 the result is
     * SLOW_EVERYWHERE if direct is also under 256, otherwise SLOW_EXIT. A reading of 256 or more
     * is WORKS. Example: tunnel 100 with direct 300 or null gives SLOW_EXIT, and tunnel 100 with
     * direct 50 gives SLOW_EVERYWHERE.
     */
    public final PathHealth verdict() {
        PathHealth.HEALTH_RULES.getClass();
        Double tunnel = this.tunnelKbps;
        double tunnelValue;
        if (tunnel != null) {
            tunnelValue = tunnel;
        } else {
            tunnelValue = 0.0;
        }
        Double direct = this.directKbps;
        if (tunnelValue < 16.0) {
            // Without the request flag, a missing direct reading cannot tell no internet from a
            // stalled exit.
            if (this.directAsked && direct == null) {
                return PathHealth.NO_INTERNET;
            }
            return PathHealth.STALLED;
        }
        if (tunnelValue < 256.0) {
            // A missing direct reading is treated as not slow, so the blame falls on the exit.
            if (direct != null && direct < 256.0) {
                return PathHealth.SLOW_EVERYWHERE;
            }
            return PathHealth.SLOW_EXIT;
        }
        return PathHealth.WORKS;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof QuickCheck)) {
            return false;
        }
        QuickCheck other = (QuickCheck) obj;
        if (!Intrinsics.areEqual(tunnelKbps, other.tunnelKbps)) {
            return false;
        }
        if (!Intrinsics.areEqual(directKbps, other.directKbps)) {
            return false;
        }
        if (directAsked != other.directAsked) {
            return false;
        }
        return atMs == other.atMs;
    }

    @Override
    public final int hashCode() {
        Double tunnel = this.tunnelKbps;
        int hash = (tunnel == null ? 0 : tunnel.hashCode()) * 31;
        Double direct = this.directKbps;
        int hash2 = (hash + (direct != null ? direct.hashCode() : 0)) * 31;
        // Combines the same four fields equals compares, null readings counting as 0.
        int hash3 = (Boolean.hashCode(directAsked) + hash2) * 31;
        return Long.hashCode(atMs) + hash3;
    }

    @Override
    public final String toString() {
        return "QuickCheck(tunnelKbps=" + tunnelKbps + ", directKbps=" + directKbps + ", directAsked=" + directAsked
                + ", atMs=" + atMs + ")";
    }
}

/*
 * Pairs a list of domains with a list of route addresses, and compares two instances by both lists
 * element by element in order.
 */
package ai.zalvara.tunnel;

import kotlin.jvm.internal.Intrinsics;

public final class Routing {
    public final java.util.List<String> domains;
    public final java.util.List<String> routeAddress;

    public Routing(java.util.List<String> list, java.util.List<String> list2) {
        this.domains = list;
        this.routeAddress = list2;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Routing)) {
            return false;
        }
        Routing other = (Routing) obj;
        if (!Intrinsics.areEqual(domains, other.domains)) {
            return false;
        }
        if (!Intrinsics.areEqual(routeAddress, other.routeAddress)) {
            return false;
        }
        return true;
    }

    public final int hashCode() {
        // Domains are weighted by 31, so swapping the two lists changes the hash; two empty lists
        // give 1 * 31 + 1 = 32.
        return routeAddress.hashCode() + (domains.hashCode() * 31);
    }

    public final java.lang.String toString() {
        return "Routing(domains=" + domains + ", routeAddress=" + routeAddress + ')';
    }
}

/*
 * Immutable holder for three lists (gateways, DNS entries and addresses), compared element by
 * element through List equality and printed under the label Facts.
 */
package ai.zalvara.tunnel;

import java.util.List;
import kotlin.jvm.internal.Intrinsics;

public final class NetworkAddresses {
    public final List gateways;

    public final List dns;

    public final List addresses;

    /**
     * The lists are stored by reference as passed, with no checks on their contents.
     */
    public NetworkAddresses(List list, List list2, List list3) {
        this.gateways = list;
        this.dns = list2;
        this.addresses = list3;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof NetworkAddresses)) {
            return false;
        }
        NetworkAddresses other = (NetworkAddresses) obj;
        if (!Intrinsics.areEqual(this.gateways, other.gateways)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.dns, other.dns)) {
            return false;
        }
        return Intrinsics.areEqual(this.addresses, other.addresses);
    }

    public final int hashCode() {
        // Folds the hashes as (hash(gateways) × 31 + hash(dns)) × 31 + hash(addresses); each list
        // is dereferenced, so all three must be non-null here.
        return this.addresses.hashCode() + ((this.dns.hashCode() + (this.gateways.hashCode() * 31)) * 31);
    }

    public final String toString() {
        return "Facts(gateways=" + this.gateways + ", dns=" + this.dns + ", addresses=" + this.addresses + ")";
    }
}

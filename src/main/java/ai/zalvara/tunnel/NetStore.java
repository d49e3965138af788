/*
 * Immutable holder for a map from string keys to NetRoutes, compared by the map's contents. It is
 * stamped with a fixed version 1 that appears in hashCode and toString but is not stored.
 */
package ai.zalvara.tunnel;

import java.util.Map;
import kotlin.jvm.internal.Intrinsics;

public final class NetStore {
    public final Map<String, NetRoutes> nets;

    public NetStore(Map<String, NetRoutes> nets) {
        Intrinsics.checkNotNullParameter(nets, "nets");
        this.nets = nets;
    }

    /**
     * Only the given map is kept, and getClass serves just as the null check on netStore.
     */
    public static NetStore copy(NetStore netStore, Map nets) {
        netStore.getClass();
        return new NetStore(nets);
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof NetStore)) {
            return false;
        }
        return Intrinsics.areEqual(this.nets, ((NetStore) obj).nets);
    }

    public final int hashCode() {
        // An empty map hashes to 31, which is the version 1 times 31.
        return this.nets.hashCode() + (Integer.hashCode(1) * 31);
    }

    public final String toString() {
        return "Store(v=1, nets=" + this.nets + ")";
    }
}

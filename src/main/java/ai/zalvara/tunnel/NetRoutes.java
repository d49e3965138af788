/*
 * Immutable snapshot pairing a timestamp with a map of RouteEntry readings keyed by path name,
 * with value equality over both fields.
 */
package ai.zalvara.tunnel;

import java.util.Map;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;

/** Readings taken at one time, one entry per path. */
public final class NetRoutes {
    public final long at;
    public final Map<String, RouteEntry> paths;

    public NetRoutes(long at) {
        // With no map given, MapsKt.emptyMap() is used as the paths.
        this(at, MapsKt.emptyMap());
    }

    public NetRoutes(long at, Map<String, RouteEntry> paths) {
        this.at = at;
        // The map is stored as passed in, so later changes the caller makes to it show up in
        // equals, hashCode and toString.
        this.paths = paths;
    }

    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof NetRoutes)) {
            return false;
        }
        NetRoutes that = (NetRoutes) other;
        return this.at == that.at && Intrinsics.areEqual(this.paths, that.paths);
    }

    public final int hashCode() {
        return this.paths.hashCode() + (Long.hashCode(this.at) * 31);
    }

    /**
     * toString labels the value Net, not NetRoutes.
     */
    public final String toString() {
        return "Net(at=" + this.at + ", paths=" + this.paths + ")";
    }
}

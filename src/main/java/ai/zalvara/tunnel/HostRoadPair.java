package ai.zalvara.tunnel;

import kotlin.jvm.internal.Intrinsics;

public final class HostRoadPair {
    public final String host;
    public final String road;

    public HostRoadPair(String str, String str2) {
        // Both parts are required and a null throws here, so hashCode never sees null.
        Intrinsics.checkNotNullParameter(str, "host");
        Intrinsics.checkNotNullParameter(str2, "road");
        this.host = str;
        this.road = str2;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof HostRoadPair)) {
            return false;
        }
        HostRoadPair hostRoadPair = (HostRoadPair) obj;
        if (!Intrinsics.areEqual(this.host, hostRoadPair.host)) {
            return false;
        }
        return Intrinsics.areEqual(this.road, hostRoadPair.road);
    }

    public final int hashCode() {
        // Host weighs 31 times road: host "a" (97) and road "b" (98) give 97*31 + 98 = 3105.
        return this.road.hashCode() + (this.host.hashCode() * 31);
    }

    public final String toString() {
        return "Pair(host=" + this.host + ", road=" + this.road + ")";
    }
}

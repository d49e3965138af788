/*
 * Value type for an exit: host, port and hostKey. Host and hostKey must be non-null, equality and
 * hash cover all three fields, and toString gives a readable form.
 */
package ai.zalvara.tunnel;

import kotlin.jvm.internal.Intrinsics;

public final class Exit {
    public final String host;
    public final int port;
    public final String hostKey;

    /**
     * Port comes first in the argument list, unlike the host, port, hostKey order used by toString
     * and equals.
     */
    public Exit(int port, String host, String hostKey) {
        Intrinsics.checkNotNullParameter(host, "host");
        Intrinsics.checkNotNullParameter(hostKey, "hostKey");
        this.host = host;
        this.port = port;
        this.hostKey = hostKey;
    }

    @Override
    public final int hashCode() {
        int hash = host.hashCode() * 31;
        // hashCombine folds the port into the running host hash, and hostKey's hash is added last,
        // so all three fields equals checks take part.
        int mixed = ViewFactory.hashCombine(port, hash, 31);
        return hostKey.hashCode() + mixed;
    }

    @Override
    public final String toString() {
        return ViewFactory.appendTwoAndBuild(new StringBuilder("Exit(host=").append(host).append(", port=").append(port)
                .append(", hostKey="), hostKey, ")");
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Exit)) {
            return false;
        }
        Exit other = (Exit) obj;
        if (!Intrinsics.areEqual(host, other.host)) {
            return false;
        }
        if (port != other.port) {
            return false;
        }
        if (!Intrinsics.areEqual(hostKey, other.hostKey)) {
            return false;
        }
        return true;
    }
}

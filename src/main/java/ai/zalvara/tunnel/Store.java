/*
 * Wraps a map of nets so that equality, hash and text form all delegate to that map; two stores
 * are equal when their maps hold equal entries, whatever the map classes.
 */
package ai.zalvara.tunnel;

import kotlin.jvm.internal.Intrinsics;

import java.util.Map;

public final class Store {
    public final Map nets;

    public Store(Map nets) {
        this.nets = nets;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Store)) {
            return false;
        }
        Store other = (Store) o;
        if (!Intrinsics.areEqual(nets, other.nets)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        return nets.hashCode();
    }

    @Override
    public final String toString() {
        return "Store(nets=" + nets + ")";
    }
}

/*
 * Wraps RouteTable.exceedsHops with a fixed limit as a Kotlin one-argument function; invoke casts
 * its argument to RouteEntry, so anything else throws ClassCastException.
 */
package ai.zalvara.tunnel;

public final class IndexedMapper implements kotlin.jvm.functions.Function1 {
    public final int limit;

    public IndexedMapper(int limit) {
        this.limit = limit;
    }

    @Override // kotlin.jvm.functions.Function1
    public final java.lang.Object invoke(java.lang.Object param1) {
        ai.zalvara.tunnel.RouteEntry it = (ai.zalvara.tunnel.RouteEntry) param1;
        return ai.zalvara.tunnel.RouteTable.exceedsHops(this.limit, it);
    }
}

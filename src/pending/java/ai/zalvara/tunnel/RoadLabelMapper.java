/*
 * Function from a RouteEntry to a one-line status label. The cutoff time fixed at construction is
 * used for the probe check.
 */
package ai.zalvara.tunnel;

import kotlin.jvm.functions.Function1;
import text.StringUtils;

public final class RoadLabelMapper implements Function1 {
    public final long cutoffMillis;

    public RoadLabelMapper(long j) {
        this.cutoffMillis = j;
    }

    // Builds "host/road=rate" followed by optional chosen, death-count and probe markers.
    @Override
    public final Object invoke(Object obj) {
        RouteEntry it = (RouteEntry) obj;
        String host = StringUtils.displayHost(it.host);
        String road = it.road;

        String str;
        Number number = it.rate;
        // The rate is truncated toward zero, so 12.9 gives "=12", and a null rate gives "=?".
        if (number == null || (str = ViewFactory.concatIntAfter((int) number.doubleValue(), "=")) == null) {
            str = "=?";
        }
        String chosen = it.source == RouteSource.CHOSEN ? "*" : "";
        int deaths = it.deaths;
        String deathMark = deaths > 0 ? ViewFactory.concatIntAfter(deaths, "!") : "";
        String probeMark = RouteTable.isProbeDue(it, this.cutoffMillis, 1800L, 8) ? "x" : "";
        // Example: displayed host "h", road "r", rate 12.9, source CHOSEN, 2 deaths and a probe
        // due give "h/r=12*!2x".
        return ViewFactory.appendTwoAndBuild(new StringBuilder().append(host).append("/").append(road).append(str).append(chosen), deathMark, probeMark);
    }
}

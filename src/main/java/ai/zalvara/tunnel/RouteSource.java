/*
 * Labels a route as measured or chosen, each constant carrying lowercase text.
 */
package ai.zalvara.tunnel;

public enum RouteSource {
    MEASURED("measured"),
    CHOSEN("chosen");

    public final String label;

    RouteSource(String str) {
        this.label = str;
    }
}

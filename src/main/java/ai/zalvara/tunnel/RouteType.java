/*
 * Defines two route kinds, each carrying a fixed lowercase label.
 */
package ai.zalvara.tunnel;

public enum RouteType {
    ROADS("roads"),
    EXITS("exits");

    RouteType(String label) {
        this.label = label;
    }

    public final String label;
}

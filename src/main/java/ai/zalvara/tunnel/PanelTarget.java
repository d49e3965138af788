/*
 * Two constant values, EXPLAIN and SETTINGS, with no extra state.
 */
package ai.zalvara.tunnel;

public enum PanelTarget {
    EXPLAIN,
    SETTINGS;
}

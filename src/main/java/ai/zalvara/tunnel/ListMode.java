package ai.zalvara.tunnel;

public enum ListMode {
    /**
     * Declaration order fixes ordinals: LIST is 0, ALL is 1.
     */
    LIST("list"),
    ALL("all"),
    /** The circle routing is off: neither list nor all applies. */
    NONE("none");

    /** The word stored in "circle.mode". */
    public final String key;

    ListMode(String key) {
        this.key = key;
    }
}

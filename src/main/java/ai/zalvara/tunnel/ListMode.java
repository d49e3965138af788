package ai.zalvara.tunnel;

public enum ListMode {
    /**
     * Declaration order fixes ordinals: LIST is 0, ALL is 1.
     */
    LIST,
    ALL
}

package ai.zalvara.tunnel;

/**
 * Declaration order fixes ordinal(), so reordering constants changes ordinals and comparisons.
 */
public enum ConsentMode {
    ASK,
    APP_INFO,
    LIST;
}

package ai.zalvara.tunnel;

public enum PathHealth {
    WORKS,
    SLOW_EXIT,
    SLOW_EVERYWHERE,
    STALLED,
    NO_INTERNET;

    /**
     * One shared companion object, created when the enum class is first loaded.
     */
    public static final Object HEALTH_RULES = new Object();

}

package ai.zalvara.tunnel;

public enum PathHealth {
    WORKS,
    SLOW_EXIT,
    SLOW_EVERYWHERE,
    STALLED,
    NO_INTERNET;

    /**
     * One shared TunnelStore, created when the enum class is first loaded.
     */
    public static final TunnelStore HEALTH_RULES = new TunnelStore();

}

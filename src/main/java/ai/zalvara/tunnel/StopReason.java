package ai.zalvara.tunnel;

/** Reasons for a stop, each with its string code. */
public enum StopReason {
    NO_DAYS("no_days"),
    PERMISSION("permission"),
    /**
     * The code is "blocked", not the lowercase name, so persist and compare value, never name().
     */
    CONSENT_BLOCKED("blocked"),
    SETUP("setup"),
    PROFILE("profile"),
    TRANSPORT("transport"),
    CONFIG("config"),
    NO_LINK("no_link"),
    ERROR("error");

    public final String value;

    StopReason(String value) {
        this.value = value;
    }
}

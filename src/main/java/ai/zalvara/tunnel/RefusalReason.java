package ai.zalvara.tunnel;

/**
 * Labels are lower-case, hyphenated forms that differ from the constant names.
 */
public enum RefusalReason {
    STREAK("streak"),
    FIRST_HOP("first-hop"),
    COOLDOWN("cooldown"),
    NO_BETTER("no-better");

    public final String label;

    RefusalReason(String label) {
        this.label = label;
    }
}

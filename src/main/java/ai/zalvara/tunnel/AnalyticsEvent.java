package ai.zalvara.tunnel;

import java.util.Locale;

/** The first-run funnel steps FirstRun records and reports, in the order a first run reaches them. */
public enum AnalyticsEvent {
    OPENED,
    DISCLOSURE_OK,
    MAIN,
    CONSENT_SHOWN,
    CONSENT_OK,
    CONSENT_DENIED,
    TAP,
    CHOICE_DISMISSED,
    ONLINE;

    /** The step's name as it is reported ("step") and stored in the reached set. */
    public final String step = name().toLowerCase(Locale.ROOT);
}

/*
 * Unchecked exception carrying the road name and the full list of missing fields; both stay
 * readable through getters after it is caught.
 */
package ai.zalvara.tunnel;

import java.util.List;

import kotlin.collections.CollectionsKt;

/** Thrown when a profile template row lacks fields that the given road needs. */
public final class ProfileTemplateException extends IllegalStateException {
    public final String road;
    public final List missingFields;

    public ProfileTemplateException(String road, List missingFields) {
        // Fields are joined with ", " and no limit. For example, road "udp" with [host, port]
        // gives a message ending "...the udp road cannot be rendered — the row is missing host,
        // port".
        super("profile template: the " + road + " road cannot be rendered — the row is missing " + CollectionsKt.joinToString(missingFields, ", ", "", "", -1, "...", null));
        this.road = road;
        this.missingFields = missingFields;
    }

    public final List getMissingFields() {
        return this.missingFields;
    }

    public final String getRoad() {
        return this.road;
    }
}

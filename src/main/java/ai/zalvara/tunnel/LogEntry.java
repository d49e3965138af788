/*
 * Immutable record of one logged event: a time, a reason, a mode, a duration in seconds, an
 * optional link duration and an event id. The shorter constructor fills eventId with a fresh
 * random UUID. Two entries built that way from identical values therefore differ in equals and
 * hashCode. fileName builds a short name from the sanitized reason and mode plus the duration in
 * whole minutes.
 */
package ai.zalvara.tunnel;

import java.io.IOException;
import java.util.UUID;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class LogEntry {
    public final long at;
    public final String reason;
    public final String mode;
    public final long seconds;
    public final Long linkSeconds;
    public final String eventId;

    public LogEntry(long at, String reason, String mode, long seconds, Long linkSeconds, String eventId) {
        // Only eventId is checked here. fileName still needs reason and mode to be non-null,
        // because sanitize calls value.length() on each one.
        Intrinsics.checkNotNullParameter(eventId, "eventId");
        this.at = at;
        this.reason = reason;
        this.mode = mode;
        this.seconds = seconds;
        this.linkSeconds = linkSeconds;
        this.eventId = eventId;
    }

    public LogEntry(long at, String reason, String mode, long seconds, Long linkSeconds) {
        this(at, reason, mode, seconds, linkSeconds, UUID.randomUUID().toString());
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof LogEntry)) return false;
        LogEntry that = (LogEntry) obj;
        return at == that.at
            && Intrinsics.areEqual(reason, that.reason)
            && Intrinsics.areEqual(mode, that.mode)
            && seconds == that.seconds
            && Intrinsics.areEqual(linkSeconds, that.linkSeconds)
            && Intrinsics.areEqual(eventId, that.eventId);
    }

    @Override
    public int hashCode() {
        int combined = ViewFactory.hashCombineString(ViewFactory.hashCombineString(Long.hashCode(at) * 31, 31, reason), 31, mode);
        int withSeconds = ViewFactory.hashCombineLong(seconds, combined, 31);
        Long linkSeconds = this.linkSeconds;
        int result = (withSeconds + (linkSeconds == null ? 0 : linkSeconds.hashCode())) * 31;
        return this.eventId.hashCode() + result;
    }

    public String toString() {
        
        return "Entry(at=" + at + ", reason=" + reason + 
            ", mode=" + mode + ", seconds=" + seconds + 
            ", linkSeconds=" + linkSeconds + ", eventId=" + eventId + ")";
    }

    /** Keeps only letters, digits, '-', '_' and '.', cut to at most 20 characters. */
    public static final String sanitize(String value) throws IOException {
        StringBuilder out = new StringBuilder();

        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);

            // isLetterOrDigit also accepts non-ASCII letters and digits. As an example, "Wi-Fi
            // lost!" becomes "Wi-Filost": the space and the '!' are dropped.
            if (Character.isLetterOrDigit(ch) || ch == '-' || ch == '_' || ch == '.') {
                out.append(ch);
            }
        }

        String result = out.toString();
        Intrinsics.checkNotNullExpressionValue(result, "toString(...)");
        // take keeps the first 20 characters; shorter strings come back unchanged, and an empty
        // input gives an empty result.
        return StringsKt.take(result, 20);
    }

    public final String fileName() throws IOException {
        // Minutes are whole minutes, rounded toward zero and clamped at 0. For example, reason
        // "no_link", mode "vpn" and 125 seconds give "no_link_vpn_2m", and -90 seconds gives "0m".
        return sanitize(reason) + "_" + sanitize(mode) + "_" + Math.max(0L, this.seconds / 60L) + "m";
    } 
}

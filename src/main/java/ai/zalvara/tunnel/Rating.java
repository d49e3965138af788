/*
 * Immutable value holding rating-prompt settings: an ask flag, an optional review URL, optional
 * snooze days and a long cycle. equals, hashCode and toString cover all four fields, and the two
 * nullable fields compare equal when both are null.
 */
package ai.zalvara.tunnel;

import kotlin.jvm.internal.Intrinsics;

public final class Rating {
    public final boolean ask;
    public final String reviewUrl;
    public final Integer snoozeDays;
    public final long cycle;

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Rating)) {
            return false;
        }
        // After the instanceof check above, each nested cast always yields other as a Rating,
        // never null.
        if (this.ask != ((other instanceof Rating) ? ((other instanceof Rating) ? (Rating) other : null) : null).ask) {
            return false;
        }
        if (!Intrinsics.areEqual(this.reviewUrl, ((other instanceof Rating) ? ((other instanceof Rating) ? (Rating) other : null) : null).reviewUrl)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.snoozeDays, ((other instanceof Rating) ? ((other instanceof Rating) ? (Rating) other : null) : null).snoozeDays)) {
            return false;
        }
        return this.cycle == ((other instanceof Rating) ? ((other instanceof Rating) ? (Rating) other : null) : null).cycle;
    }

    public Rating(boolean ask, String reviewUrl, Integer snoozeDays, long cycle) {
        this.ask = ask;
        this.reviewUrl = reviewUrl;
        this.snoozeDays = snoozeDays;
        this.cycle = cycle;
    }

    @Override
    public final int hashCode() {
        // Example: ask false, both nullable fields null and cycle 0 give 1237 * 31 = 38347, then
        // 38347 * 31 = 1188757, then 1188757 * 31 + 0 = 36851467.
        int result = Boolean.hashCode(this.ask) * 31;
        String str = this.reviewUrl;
        int hashCode = (result + (str == null ? 0 : str.hashCode())) * 31;
        Integer num = this.snoozeDays;
        return ((hashCode + (num != null ? num.hashCode() : 0)) * 31) + Long.hashCode(this.cycle);
    }

    @Override
    public final String toString() {
        return "Rating(ask=" + this.ask + ", reviewUrl=" + this.reviewUrl + ", snoozeDays=" + this.snoozeDays + ", cycle=" + this.cycle + ")";
    }
}

/*
 * Holds one snapshot of a run: pending queue, results so far, an origin candidate, a confirmation
 * result, elapsed seconds, a host-to-region map, a locked country and a cancelled flag. copyWith
 * builds a new snapshot from an old one plus replacement values chosen by a bit mask.
 * findOriginResult looks up the origin's own result among the results.
 */
package ai.zalvara.tunnel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import kotlin.jvm.internal.Intrinsics;

/** Неизменяемое состояние прогона. */
public final class RaceState {
    public final List queue;
    public final List results;
    public final TransportCandidate origin;
    public final ProbeResult confirmation;
    public final long elapsedSeconds;
    public final Map hostRegions;        // хост → регион
    public final String lockedCountry;
    public final boolean cancelled;

    public RaceState(List queue, List results, TransportCandidate origin, ProbeResult confirmation, long elapsedSeconds, Map hostRegions, String lockedCountry, boolean cancelled) {
        this.queue = queue;
        this.results = results;
        this.origin = origin;
        this.confirmation = confirmation;
        this.elapsedSeconds = elapsedSeconds;
        this.hostRegions = hostRegions;
        this.lockedCountry = lockedCountry;
        this.cancelled = cancelled;
    }

    /** Копия состояния: поле, чей бит в [mask] установлен, берётся из [state];
     *  cancelled без бита 128 становится true. */
    public static RaceState copyWith(RaceState state, List queue, ArrayList results, ProbeResult confirmation, long elapsedSeconds, int mask) {
        // Bits 1, 2, 8 and 16 keep the old queue, results, confirmation and elapsedSeconds, and a
        // clear bit takes the argument instead. origin, hostRegions and lockedCountry always come
        // from state. For example, mask 155 (1+2+8+16+128) returns a field-for-field copy, while
        // mask 26 (2+8+16) takes the new queue and sets cancelled to true.
        return new RaceState(
                (mask & 1) != 0 ? state.queue : queue,
                (mask & 2) != 0 ? state.results : results,
                state.origin,
                (mask & 8) != 0 ? state.confirmation : confirmation,
                (mask & 16) != 0 ? state.elapsedSeconds : elapsedSeconds,
                state.hostRegions,
                state.lockedCountry,
                (mask & 128) != 0 ? state.cancelled : true);
    }

    public final ProbeResult findOriginResult() {
        // Returns the first result whose candidate equals origin under Intrinsics.areEqual, or
        // null when none does. With a null origin it matches a result whose candidate is also
        // null.
        for (Object obj : results) {
            if (Intrinsics.areEqual(((ProbeResult) obj).candidate, origin)) {
                return (ProbeResult) obj;
            }
        }
        return null;
    }

    @Override
    public final int hashCode() {
        // Folds the same eight fields that equals compares, in declaration order with factor 31. A
        // null origin, confirmation or lockedCountry contributes 0, and elapsedSeconds is mixed in
        // through ViewFactory.hashCombineLong with the partial hash.
        int hc = (queue.hashCode() * 31) + results.hashCode();
        int hashCode = origin == null ? 0 : origin.hashCode();
        int hc2 = ((hc * 31) + hashCode) * 31;
        int hashCode2 = confirmation == null ? 0 : confirmation.hashCode();
        int longHash = ViewFactory.hashCombineLong(elapsedSeconds, (hc2 + hashCode2) * 31, 31);
        return Boolean.hashCode(cancelled) + (((lockedCountry != null ? lockedCountry.hashCode() : 0) + ((longHash + hostRegions.hashCode()) * 31)) * 31);
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof RaceState)) return false;
        RaceState other2 = (RaceState) other;
        // areEqual counts two nulls as equal, so null origins, confirmations or countries match
        // each other.
        if (!Intrinsics.areEqual(queue, other2.queue)) return false;
        if (!Intrinsics.areEqual(results, other2.results)) return false;
        if (!Intrinsics.areEqual(origin, other2.origin)) return false;
        if (!Intrinsics.areEqual(confirmation, other2.confirmation)) return false;
        if (elapsedSeconds != other2.elapsedSeconds) return false;
        if (!Intrinsics.areEqual(hostRegions, other2.hostRegions)) return false;
        if (!Intrinsics.areEqual(lockedCountry, other2.lockedCountry)) return false;
        return cancelled == other2.cancelled;
    }

    @Override
    public final String toString() {
        return "State(queue=" + queue + ", results=" + results + ", origin=" + origin + ", confirmation=" + confirmation + ", elapsedSeconds=" + elapsedSeconds + ", hostRegions=" + hostRegions + ", lockedCountry=" + lockedCountry + ", cancelled=" + cancelled + ')';
    }
}

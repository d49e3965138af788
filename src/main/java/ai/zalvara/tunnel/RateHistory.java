/*
 * Keeps per-network rate history in an immutable Store keyed by network. Every operation builds a
 * new map and returns a pruned new Store, leaving the input untouched. updateRate compares a new
 * rate with a threshold derived from the median of recent samples, then either appends it as a
 * sample or only refreshes the timestamp. recordHit increments a seen counter. All three mutators
 * finish with prune, which drops networks not updated within 604800 s and caps the store at 20
 * networks.
 */
package ai.zalvara.tunnel;

import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class RateHistory {
    /**
     * Shared starting store with no networks.
     */
    public static final Store EMPTY = new Store(MapsKt.emptyMap());

    /**
     * Returns the median rate for the key, or null when the key is absent or fewer than 5 rates
     * qualify. For example, rates 3,1,4,1,5 sort to 1,1,3,4,5 and give 3; six rates 1..6 give
     * (3+4)/2 = 3.5.
     */
    public static Double medianRate(Store store, String str, long j) {
        Intrinsics.checkNotNullParameter(store, "store");
        Intrinsics.checkNotNullParameter(str, "key");
        NetSnapshot snapshot = (NetSnapshot) store.nets.get(str);
        if (snapshot != null) {
            Iterable iterable = snapshot.samples;
            ArrayList arrayList;
            // A non-positive reference time means no age filter, so every stored sample counts.
            if (j <= 0) {
                arrayList = new ArrayList(CollectionsKt.collectionSizeOrDefault(iterable, 10));
                for (Sample sample : (Iterable<Sample>) iterable) {
                    arrayList.add(Double.valueOf(sample.rate));
                }
            } else {
                // только замеры не старше недели (604800 с)
                ArrayList recent = new ArrayList();
                for (Object obj : iterable) {
                    // Samples stamped after j give a negative difference and are kept.
                    if (j - ((Sample) obj).at <= 604800) {
                        recent.add(obj);
                    }
                }
                arrayList = new ArrayList(CollectionsKt.collectionSizeOrDefault(recent, 10));
                int size = recent.size();
                for (int i = 0; i < size; i++) {
                    arrayList.add(Double.valueOf(((Sample) recent.get(i)).rate));
                }
            }
            // Below 5 values there is no median, and updateRate then falls back to its floor.
            if (arrayList.size() >= 5) {
                List listSorted = CollectionsKt.sorted(arrayList);
                // size/2 is the middle index for an odd count and the upper of the two middle
                // values for an even count.
                int size = listSorted.size() / 2;
                if (listSorted.size() % 2 == 1) {
                    return (Double) listSorted.get(size);
                }
                return Double.valueOf((((Number) listSorted.get(size - 1)).doubleValue() + ((Number) listSorted.get(size)).doubleValue()) / 2.0d);
            }
        }
        return null;
    }

    /**
     * Freshness is measured from each snapshot's own timestamp, not its samples. At most 20
     * survivors keep their insertion order; more than 20 are sorted with FieldComparator(2) and
     * cut to the first 20.
     */
    public static Store prune(Store store, long j) {
        Map nets = store.nets;
        LinkedHashMap fresh = new LinkedHashMap();
        for (Map.Entry entry : (Set<Map.Entry>) nets.entrySet()) {
            if (j - ((NetSnapshot) entry.getValue()).at <= 604800) {
                fresh.put(entry.getKey(), entry.getValue());
            }
        }
        if (fresh.size() <= 20) {
            return new Store(fresh);
        }
        Iterable top = CollectionsKt.take(CollectionsKt.sortedWith(fresh.entrySet(), new FieldComparator(2)), 20);
        // Sizes the map so the kept entries fit without rehashing, never below 16.
        int capacity = MapsKt.mapCapacity(CollectionsKt.collectionSizeOrDefault(top, 10));
        Map limited = new LinkedHashMap(capacity < 16 ? 16 : capacity);
        for (Map.Entry entry : (Iterable<Map.Entry>) top) {
            limited.put(entry.getKey(), entry.getValue());
        }
        return new Store(limited);
    }

    /**
     * Arguments are key, new rate d2, time j, floor d3 and factor d4. The threshold is max(d3,
     * median * d4), or d3 when there is no median. For example, floor 1.0, factor 0.5 and median
     * 10 give threshold 5: rate 4 only refreshes the timestamp, while rate 6 becomes a sample.
     */
    public static Store updateRate(Store store, String str, double d2, long j, double d3, double d4) {
        Intrinsics.checkNotNullParameter(store, "store");
        Map map = store.nets;
        Intrinsics.checkNotNullParameter(str, "key");
        Double dMedianRate = medianRate(store, str, j);
        double dMax = dMedianRate == null ? d3 : Math.max(d3, dMedianRate.doubleValue() * d4);
        List emptySamples = CollectionsKt.emptyList();
        // Rates below the threshold are never stored as samples, so they do not shift later
        // medians.
        if (d2 < dMax) {
            NetSnapshot existing = (NetSnapshot) map.get(str);
            if (existing == null) {
                // An unknown network with a rejected rate still gets an entry, with seen 1 and no
                // samples.
                NetSnapshot created = new NetSnapshot(j, 1, emptySamples);
                Map updated;
                // An empty store takes a singleton map instead of a copy; the map is never written
                // to afterwards, because prune builds its own.
                if (map.isEmpty()) {
                    updated = Collections.singletonMap(str, created);
                    Intrinsics.checkNotNullExpressionValue(updated, "singletonMap(...)");
                } else {
                    AbstractMap copy = new LinkedHashMap(map);
                    copy.put(str, created);
                    updated = copy;
                }
                return prune(new Store(updated), j);
            }
            // Mask 6 means the passed 0 and null are ignored in favour of the existing values, so
            // only the timestamp changes.
            NetSnapshot touched = NetSnapshot.copy(existing, j, 0, null, 6);
            Map updated;
            if (map.isEmpty()) {
                updated = Collections.singletonMap(str, touched);
                Intrinsics.checkNotNullExpressionValue(updated, "singletonMap(...)");
            } else {
                AbstractMap copy = new LinkedHashMap(map);
                copy.put(str, touched);
                updated = copy;
            }
            return prune(new Store(updated), j);
        }
        NetSnapshot existing = (NetSnapshot) map.get(str);
        // An unknown network starts from a snapshot with seen 1 and no samples.
        NetSnapshot snapshot = existing == null ? new NetSnapshot(j, 1, emptySamples) : existing;
        // The sample is appended and takeLast keeps the newest 50. Mask 2 keeps the existing seen
        // count.
        NetSnapshot withSample = NetSnapshot.copy(snapshot, j, 0, CollectionsKt.takeLast(CollectionsKt.plus(snapshot.samples, new Sample(d2, j)), 50), 2);
        Map updated;
        if (map.isEmpty()) {
            updated = Collections.singletonMap(str, withSample);
            Intrinsics.checkNotNullExpressionValue(updated, "singletonMap(...)");
        } else {
            AbstractMap copy = new LinkedHashMap(map);
            copy.put(str, withSample);
            updated = copy;
        }
        return prune(new Store(updated), j);
    }

    /**
     * Refreshes the timestamp and adds one to seen; an unknown key starts at seen 1 with no
     * samples.
     */
    public static Store recordHit(Store store, String str, long j) {
        NetSnapshot snapshot;
        Intrinsics.checkNotNullParameter(store, "store");
        Intrinsics.checkNotNullParameter(str, "key");
        Map map = store.nets;
        NetSnapshot existing = (NetSnapshot) map.get(str);
        if (existing == null) {
            snapshot = new NetSnapshot(j, 1, CollectionsKt.emptyList());
        } else {
            // Mask 4 keeps the existing samples.
            snapshot = NetSnapshot.copy(existing, j, existing.seen + 1, null, 4);
        }
        Map updated;
        if (map.isEmpty()) {
            updated = Collections.singletonMap(str, snapshot);
            Intrinsics.checkNotNullExpressionValue(updated, "singletonMap(...)");
        } else {
            AbstractMap copy = new LinkedHashMap(map);
            copy.put(str, snapshot);
            updated = copy;
        }
        return prune(new Store(updated), j);
    }
}

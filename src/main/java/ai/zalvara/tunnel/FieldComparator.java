package ai.zalvara.tunnel;

import java.util.Comparator;
import java.util.Map;
import java.util.Set;
import kotlin.comparisons.ComparisonsKt;

/**
 * Descending comparators; id selects which value of the compared objects is used.
 */
public final class FieldComparator implements Comparator {
    public final int id;

    public FieldComparator(int id) {
        this.id = id;
    }

    /**
     * o1 is passed before o in every case, which gives the descending order; swapping them back
     * reverses every sort that uses this comparator.
     */
    @Override
    public final int compare(Object o, Object o1) {
        switch (id) {
            case 2:
                // Ids 2, 4, 5 and 6 expect Map.Entry items and compare their values, so they suit
                // sorting a map's entrySet.
                return ComparisonsKt.compareValues(((NetSnapshot) ((Map.Entry) o1).getValue()).at,
                        ((NetSnapshot) ((Map.Entry) o).getValue()).at);
            case 3:
                return ComparisonsKt.compareValues(((RouteEntry) o1).at, ((RouteEntry) o).at);
            case 4:
                return ComparisonsKt.compareValues(((RouteEntry) ((Map.Entry) o1).getValue()).at,
                        ((RouteEntry) ((Map.Entry) o).getValue()).at);
            case 5:
                return ComparisonsKt.compareValues(((NetRoutes) ((Map.Entry) o1).getValue()).at,
                        ((NetRoutes) ((Map.Entry) o).getValue()).at);
            case 6:
                return ComparisonsKt.compareValues(((Set) ((Map.Entry) o1).getValue()).size(), ((Set) ((Map.Entry) o).getValue()).size());
            case 7:
                return ComparisonsKt.compareValues(((RaceCandidate) o1).score, ((RaceCandidate) o).score);
            // Id 8, and every id not listed above lands here too, so a wrong id shows up as a
            // ClassCastException, not as a wrong order.
            default:
                return ComparisonsKt.compareValues(((Road) o1).rateKbps, ((Road) o).rateKbps);
        }
    }
}

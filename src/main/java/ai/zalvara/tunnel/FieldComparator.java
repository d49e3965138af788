package ai.zalvara.tunnel;

import java.util.Comparator;
import java.util.Map;
import java.util.Set;
import kotlin.Pair;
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
            case 0:
                // Objects serving port 443 sort ahead of all others; order among equal ports is
                // not set here.
                return ComparisonsKt.compareValues(((ServerAddress) o1).port == 443, ((ServerAddress) o).port == 443);
            case 1:
                return ComparisonsKt.compareValues(((ServerAddress) o1).port == 443, ((ServerAddress) o).port == 443);
            case 2:
                // Ids 2, 4, 5 and 6 expect Map.Entry items and compare their values, so they suit
                // sorting a map's entrySet.
                return ComparisonsKt.compareValues(((RankedEntry) ((Map.Entry) o1).getValue()).rank,
                        ((RankedEntry) ((Map.Entry) o).getValue()).rank);
            case 3:
                return ComparisonsKt.compareValues(((ProbeResult) o1).latency, ((ProbeResult) o).latency);
            case 4:
                return ComparisonsKt.compareValues(((ProbeResult) ((Map.Entry) o1).getValue()).latency,
                        ((ProbeResult) ((Map.Entry) o).getValue()).latency);
            case 5:
                return ComparisonsKt.compareValues(((HostStat) ((Map.Entry) o1).getValue()).hits,
                        ((HostStat) ((Map.Entry) o).getValue()).hits);
            case 6:
                return ComparisonsKt.compareValues(((Set) ((Map.Entry) o1).getValue()).size(), ((Set) ((Map.Entry) o).getValue()).size());
            case 7:
                return ComparisonsKt.compareValues(((RaceCandidate) o1).score, ((RaceCandidate) o).score);
            case 8:
                return ComparisonsKt.compareValues(((RaceCandidate) o1).priority, ((RaceCandidate) o).priority);
            case 9:
                {
                    // a missing load counts as 0
                    Integer load = ((ServerInfo) o1).load;
                    Integer integer = load != null ? load.intValue() : 0;
                    Integer load1 = ((ServerInfo) o).load;
                    return ComparisonsKt.compareValues(integer, load1 != null ? load1.intValue() : 0);
                }
            // Every id above 9 and every negative id lands here, so a wrong id shows up as a
            // ClassCastException, not as a wrong order.
            default:
                return ComparisonsKt.compareValues(((Weighted) ((Pair) o1).getSecond()).weight, ((Weighted) ((Pair) o).getSecond()).weight);
        }
    }
}

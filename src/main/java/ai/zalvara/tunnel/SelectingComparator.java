/*
 * One Comparator type whose kind selects the ordering rule. namesFrom supplies the data for that
 * rule: a host-to-position map for kind 0, a PathIndexer for kind 5, and otherwise an inner
 * comparator. The inner comparator decides first, and this instance breaks ties on a second key,
 * so multi-key orderings are built by nesting instances.
 */
package ai.zalvara.tunnel;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.Pair;
import kotlin.comparisons.ComparisonsKt;

public final class SelectingComparator implements Comparator {
    public final int kind;
    public final Object namesFrom;

    public SelectingComparator(int i, Object obj) {
        this.kind = i;
        this.namesFrom = obj;
    }

    @Override
    public final int compare(Object obj, Object obj2) {
        switch (this.kind) {
            case 0:
                Endpoint endpoint = (Endpoint) obj;
                LinkedHashMap order = (LinkedHashMap) this.namesFrom;
                // A host missing from the map gets Integer.MAX_VALUE and sorts after every listed
                // host. For example, with a at 0 and b at 1, an unlisted host c comes after b.
                Integer num = (Integer) order.get(endpoint.host);
                if (num == null) {
                    num = Integer.MAX_VALUE;
                }
                Integer num2 = (Integer) order.get(((Endpoint) obj2).host);
                if (num2 == null) {
                    num2 = Integer.MAX_VALUE;
                }
                return ComparisonsKt.compareValues(num, num2);
            case 1:
                int iCompare = ((Comparator) this.namesFrom).compare(obj, obj2);
                // Ties are broken by entry key with the arguments swapped, giving descending key
                // order.
                return iCompare == 0 ? ComparisonsKt.compareValues((Comparable) ((Map.Entry) obj2).getKey(), (Comparable) ((Map.Entry) obj).getKey()) : iCompare;
            case 2:
                int iCompare2 = ((SelectingComparator) this.namesFrom).compare(obj, obj2);
                return iCompare2 == 0 ? ComparisonsKt.compareValues(((Road) obj).transport, ((Road) obj2).transport) : iCompare2;
            case 3:
                int iCompare3 = ((Comparator) this.namesFrom).compare(obj, obj2);
                // The swapped arguments order ties by rate descending, so a 500 kbps road comes
                // before a 200 kbps one.
                return iCompare3 == 0 ? ComparisonsKt.compareValues(Integer.valueOf(((Road) obj2).rateKbps), Integer.valueOf(((Road) obj).rateKbps)) : iCompare3;
            case 4:
                int iCompare4 = ((Comparator) this.namesFrom).compare(obj, obj2);
                return iCompare4 == 0 ? ComparisonsKt.compareValues(((Road) obj).transport, ((Road) obj2).transport) : iCompare4;
            case 5:
                HostRoadPair hostRoadPair = (HostRoadPair) obj;
                PathIndexer indexer = (PathIndexer) this.namesFrom;
                // compareValues puts a null index before any non-null index.
                return ComparisonsKt.compareValues((Integer) indexer.invoke(hostRoadPair.road), (Integer) indexer.invoke(((HostRoadPair) obj2).road));
            case 6:
                int iCompare5 = ((SelectingComparator) this.namesFrom).compare(obj, obj2);
                // Ties fall back to the rank LaunchRegistry gives each transport, lowest rank
                // first.
                return iCompare5 == 0 ? ComparisonsKt.compareValues(Integer.valueOf(LaunchRegistry.transportRank(((Seen) ((Pair) obj).getSecond()).transport)), Integer.valueOf(LaunchRegistry.transportRank(((Seen) ((Pair) obj2).getSecond()).transport))) : iCompare5;
            default:
                int iCompare6 = ((Comparator) this.namesFrom).compare(obj, obj2);
                // Boolean false sorts below true, so swapping the arguments puts validated entries
                // first.
                return iCompare6 == 0 ? ComparisonsKt.compareValues(Boolean.valueOf(((Seen) ((Pair) obj2).getSecond()).validated), Boolean.valueOf(((Seen) ((Pair) obj).getSecond()).validated)) : iCompare6;
        }
    }
}

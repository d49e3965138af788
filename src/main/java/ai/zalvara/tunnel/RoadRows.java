/*
 * Helpers over Road rows. dedupeRoads keeps the newest row per transport, sorts the result and
 * caps it at six. rowKey builds a pipe-joined key from every field except rateKbps and samples.
 * networkKind classifies a row as "wifi", "cellular" or null. probeStages is an ordered list of
 * four stage names, and preferredStages holds two of them.
 */
package ai.zalvara.tunnel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public abstract class RoadRows {
    public static final List probeStages = ArraysKt.asList(new String[]{"race", "candidate", "probe", "window"});
    public static final Set preferredStages;

    static {
        String[] strArr = {"race", "window"};
        preferredStages = SetsKt.setOf(strArr);
    }

    // Keeps the newest row per transport, then sorts and returns at most six.
    public static List dedupeRoads(ArrayList list) {
        // Keyed by transport; a LinkedHashMap keeps first-seen order until the sort below.
        LinkedHashMap best = new LinkedHashMap();
        Iterator<Object> it = list.iterator();
        while (it.hasNext()) {
            Object next = it.next();
            Road road = (Road) next;
            Road existing = (Road) best.get(road.transport);
            // Strict comparison means a tie on at keeps the earlier row. For transport "udp" seen
            // at 5, then 5, then 7, the row at 7 wins and the second row at 5 is ignored.
            if (existing == null || existing.at < road.at) {
                best.put(road.transport, road);
            }
        }
        // sortedWith returns a new list, so neither the input nor the map changes; with fewer than
        // six transports, all of them are returned.
        return CollectionsKt.take(CollectionsKt.sortedWith(best.values(), new SelectingComparator(4, new FieldComparator(8))), 6);
    }

    public static String rowKey(Road row) {
        Intrinsics.checkNotNullParameter(row, "row");
        // Example: transport "udp", region "eu", at 42, other nullable fields null gives
        // "udp|-|eu|-|-|-1|42".
        List listOf = ArraysKt.asList(new String[]{row.transport, row.kind == null ? "-" : row.kind, row.region == null ? "-" : row.region, row.netType == null ? "-" : row.netType, row.networkKey == null ? "-" : row.networkKey, String.valueOf(row.sampleBytes == null ? -1 : row.sampleBytes.intValue()), String.valueOf(row.at)});
        return CollectionsKt.joinToString(listOf, "|", "", "", -1, "...", null);
    }

    // Network kind from netType, else from the "w:" / "c:" prefix of the network key.
    public static String networkKind(Road row) {
        Intrinsics.checkNotNullParameter(row, "row");
        String networkKey = row.networkKey;
        String netType = row.netType;
        // netType takes priority over the key: netType "wifi" with key "c:x" gives "wifi". Any
        // other netType, such as "ethernet", falls back to the key prefix, which is matched
        // case-sensitively.
        if (Intrinsics.areEqual(netType, "wifi")) {
            return "wifi";
        }
        if (!Intrinsics.areEqual(netType, "cellular")) {
            if (networkKey == null || !StringsKt.startsWith(networkKey, "w:", false)) {
                if (networkKey != null && StringsKt.startsWith(networkKey, "c:", false)) {
                    return "cellular";
                }
                return null;
            }
            return "wifi";
        }
        return "cellular";
    }
}

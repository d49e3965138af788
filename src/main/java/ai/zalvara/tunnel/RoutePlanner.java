package ai.zalvara.tunnel;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.Set;

public abstract class RoutePlanner {
    /**
     * Always included in the domain list, ahead of the hosts taken from URLs.
     */
    public static final List mirrorDomains = ArraysKt.asList(new String[]{"alt-one.example", "alt-two.example", "alt-three.example", "alt-four.example", "alt-five.example",        "app-home.example"
    });
    /**
     * Added only when the panel host ends in .panel-zone.example.
     */
    public static final List fallbackDomains = ArraysKt.asList(new String[]{"reserve-one.example", "reserve-two.example", "reserve-three.example"
    });

    /**
     * Only the strings in list that look like URLs add hosts. arrayList is appended last without
     * deduplication. Only the mirror-plus-URL-host section is made distinct, so duplicates across
     * sections can remain.
     */
    public static Routing buildRoutePlan(ServiceCatalogue catalogue, List list, ArrayList arrayList) {
        Intrinsics.checkNotNullParameter(catalogue, "catalogue");
        ArrayList arrayListEnabledEntries = catalogue.enabledEntries();
        Object host;
        try {
            // A parse failure or a null host both end as the empty string, which the check below
            // skips.
            host = new URI("https://a.panel-zone.example").getHost();
        } catch (Throwable th) {
            host = ResultKt.createFailure(th);
        }
        if (host instanceof Result.Failure) {
            host = null;
        }
        String str = (String) host;
        if (str == null) {
            str = "";
        }
        Iterable extraDomains = CollectionsKt.emptyList();
        // Хост панели берём, только если это не пустая строка, не localhost и не IP-литерал.
        if (!StringsKt.isBlank(str) && !str.equals("localhost")) {
            if (str.length() == 0) {
                throw new NoSuchElementException("Char sequence is empty.");
            }
            char cCharAt = str.charAt(0);
            // A leading digit or any ':' counts as an IP literal; a hostname that begins with a
            // digit is skipped too.
            if (!Character.isDigit(cCharAt) && !StringsKt.contains(str, ':', false)) {
                Set setBuilderNewSet = SetsKt.createSetBuilder();
                // For example, a.panel-zone.example yields panel-zone.example, panel-spare.example
                // and the three reserve domains, but not a.panel-zone.example itself. Any other
                // host is added alone.
                if (StringsKt.endsWith(str, ".panel-zone.example", false)) {
                    setBuilderNewSet.add("panel-zone.example");
                    setBuilderNewSet.add("panel-spare.example");
                    setBuilderNewSet.addAll(fallbackDomains);
                } else {
                    setBuilderNewSet.add(str);
                }
                extraDomains = SetsKt.build(setBuilderNewSet);
            }
        }
        List listPlus = CollectionsKt.plus(arrayListEnabledEntries, extraDomains);
        ArrayList arrayList2 = new ArrayList();
        for (String str2 : (List<String>) list) {
            String lowerCase = null;
            if (NetUtils.looksLikeUrl(str2)) {
                Object key;
                try {
                    key = new URI(str2).getHost();
                } catch (Throwable th2) {
                    key = ResultKt.createFailure(th2);
                }
                if (key instanceof Result.Failure) {
                    key = null;
                }
                String str3 = (String) key;
                if (str3 != null) {
                    // Root-locale lowercasing makes case variants of one host deduplicate
                    // together; blank hosts are dropped.
                    lowerCase = str3.toLowerCase(Locale.ROOT);
                    Intrinsics.checkNotNullExpressionValue(lowerCase, "toLowerCase(...)");
                    if (StringsKt.isBlank(lowerCase)) {
                        lowerCase = null;
                    }
                }
            }
            if (lowerCase != null) {
                arrayList2.add(lowerCase);
            }
        }
        List listDistinct2 = CollectionsKt.plus(CollectionsKt.plus(listPlus, CollectionsKt.distinct(CollectionsKt.plus(mirrorDomains, arrayList2))), arrayList);
        // Always the first CIDR, whichever services are on.
        List listF = CollectionsKt.listOf("198.18.0.0/15");
        Iterable iterable = catalogue.services;
        ArrayList arrayList3 = new ArrayList();
        for (Object obj : iterable) {
            // Only services with on set contribute their cidrs.
            if (((ServiceInfo) obj).on) {
                arrayList3.add(obj);
            }
        }
        ArrayList arrayList4 = new ArrayList();
        int size = arrayList3.size();
        for (int i = 0; i < size; i++) {
            CollectionsKt.addAll(arrayList4, (Iterable) ((ServiceInfo) arrayList3.get(i)).cidrs);
        }
        return new Routing(listDistinct2, CollectionsKt.plus(listF, arrayList4));
    }
}

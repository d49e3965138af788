package ai.zalvara.tunnel;

import builders.SetBuilder;
import collections.CollectionUtils;
import collections.CollectionsExt;
import collections.EmptyLists;
import collections.ListUtils;
import helpers.CollectionHelpers;
import kotlinResult.Failure;
import result.ResultKt;
import text.StringUtils;
import text.TextUtils;
import util.Intrinsics;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;

public abstract class RoutePlanner {
    /**
     * These mirrors always go into the domain list, deduplicated together with the URL hosts.
     */
    public static final List mirrorDomains = CollectionUtils.asList(new String[]{"alt-one.example", "alt-two.example", "alt-three.example", "alt-four.example", "alt-five.example",        "app-home.example"
    });
    public static final List fallbackDomains = CollectionUtils.asList(new String[]{"reserve-one.example", "reserve-two.example", "reserve-three.example"
    });

    /**
     * Domain order is: enabled entries, panel domains, the distinct mirrors plus URL hosts, then
     * arrayList verbatim. Only the middle group is deduplicated.
     */
    public static Routing buildRoutePlan(ServiceCatalogue catalogue, List list, ArrayList arrayList) {
        Intrinsics.checkNotNullParam(catalogue, "catalogue");
        ArrayList arrayListEnabledEntries = catalogue.enabledEntries();
        Object host;
        try {
            host = new URI("https://a.panel-zone.example").getHost();
        } catch (Throwable th) {
            host = ResultKt.createFailure(th);
        }
        // If the host cannot be parsed it becomes "", which adds no panel domains.
        if (host instanceof Failure) {
            host = null;
        }
        String str = (String) host;
        if (str == null) {
            str = "";
        }
        Iterable extraDomains = EmptyLists.INSTANCE;
        // Хост панели берём, только если это не пустая строка, не localhost и не IP-литерал.
        if (!StringUtils.isBlank(str) && !str.equals("localhost")) {
            if (str.length() == 0) {
                throw new NoSuchElementException("Char sequence is empty.");
            }
            char cCharAt = str.charAt(0);
            // A leading digit rules out IPv4 literals, and isIpAddress catches the rest.
            if (!Character.isDigit(cCharAt) && !StringUtils.isIpAddress(str)) {
                SetBuilder setBuilderNewSet = CollectionHelpers.newSet();
                // A panel-zone subdomain routes the whole zone, the spare and the fallbacks
                // instead of the single host. The set drops repeats.
                if (TextUtils.endsWith(str, ".panel-zone.example")) {
                    setBuilderNewSet.add("panel-zone.example");
                    setBuilderNewSet.add("panel-spare.example");
                    setBuilderNewSet.addAll(fallbackDomains);
                } else {
                    setBuilderNewSet.add(str);
                }
                extraDomains = CollectionHelpers.toList(setBuilderNewSet);
            }
        }
        ArrayList listPlus = ListUtils.plus(arrayListEnabledEntries, extraDomains);
        ArrayList arrayList2 = new ArrayList();
        for (String str2 : (List<String>) list) {
            Object sharedRef = AccountInfo.sharedRef;
            String lowerCase = null;
            if (NetUtils.looksLikeUrl(str2)) {
                Object key;
                try {
                    key = new URI(str2).getHost();
                } catch (Throwable th2) {
                    key = ResultKt.createFailure(th2);
                }
                if (key instanceof Failure) {
                    key = null;
                }
                String str3 = (String) key;
                if (str3 != null) {
                    // Locale.ROOT keeps lowercasing independent of the device locale, such as
                    // Turkish dotless i.
                    lowerCase = str3.toLowerCase(Locale.ROOT);
                    Intrinsics.checkNotNullValue(lowerCase, "toLowerCase(...)");
                    if (StringUtils.isBlank(lowerCase)) {
                        lowerCase = null;
                    }
                }
            }
            if (lowerCase != null) {
                arrayList2.add(lowerCase);
            }
        }
        ArrayList listDistinct2 = ListUtils.plus(ListUtils.plus(listPlus, ListUtils.distinct(ListUtils.plus(mirrorDomains, arrayList2))), arrayList);
        List listF = CollectionHelpers.singletonList("198.18.0.0/15");
        Iterable iterable = catalogue.services;
        ArrayList arrayList3 = new ArrayList();
        for (Object obj : iterable) {
            if (((ServiceEntry) obj).on) {
                arrayList3.add(obj);
            }
        }
        ArrayList arrayList4 = new ArrayList();
        int size = arrayList3.size();
        for (int i = 0; i < size; i++) {
            CollectionsExt.addAllTo((Iterable) ((ServiceEntry) arrayList3.get(i)).cidrs, arrayList4);
        }
        return new Routing(listDistinct2, ListUtils.plus(listF, arrayList4));
    }
}

package ai.zalvara.tunnel;

import kotlin.comparisons.ComparisonsKt;
import kotlin.jvm.functions.Function1;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Per-network route table: for each network key, the route entries recorded per {@code host|road}, and the
 *  selection that picks the route to dial from them. Every operation takes the full {@link NetStore} and returns a
 *  new one instead of mutating it.
 *
 *  Keys ({@code host|road}) are never parsed back apart — lookups always recompute the key from a known
 *  host/road pair — so a {@code '|'} inside a hostname can't corrupt recovery.
 *
 *  These functions never read the clock: every call that needs "now" takes it as a {@code now} parameter. */
public final class RouteTable {
    /** Per-entry retention — a week; also the furthest ahead a bench still counts. */
    private static final long ROUTES_TTL = 604800L;
    /** Cap on the route entries kept per network. */
    private static final int ROUTES_PER_HOST = 24;
    /** Cap on the networks kept. */
    private static final int HOSTS_MAX = 20;

    /** The empty store. */
    public static final NetStore EMPTY = new NetStore(Collections.emptyMap());

    private RouteTable() {
    }

    /** The per-net route-table key: {@code "host|road"} — see the class comment for why it is never parsed back. */
    public static String routeKey(String host, String road) {
        return host + "|" + road;
    }

    /** Whether [entry] has reached [maxFails] failures; a non-positive [maxFails] never counts as reached. */
    public static boolean exceedsHops(int maxFails, RouteEntry entry) {
        // A null entry never counts as exhausted, so a candidate with no record always passes this
        // check. Example: maxFails 2 means fails 2 has reached it and fails 1 has not.
        return entry != null && maxFails > 0 && entry.fails >= maxFails;
    }

    /** The host|road to dial on network [netKey] among [candidates], skipping hosts in [exclude]; null when no
     *  route qualifies.
     *
     *  @see resolve — the rung machine; this entry resolves with no preference/ratio and without the HELD rung */
    public static HostRoadPair chooseRoute(NetStore store, String netKey, List<HostRoadPair> candidates, long now,
            Set<String> exclude) {
        // Fixed policy: entries up to 604800 s (a week) old, backoff base 1800 s, at most 2
        // failures, multiplier at most 8, so the longest window is 1800 × 8 = 14400 s. 11312 has
        // bits 0x10 and 0x20 set, so host and road are dropped, though they are null here anyway.
        RungDecision decision = resolveDefaults(store, netKey, candidates, now, null, null,
                604800L, 1800L, 2, 8, exclude, 11312);
        // The rung that produced the pair is discarded.
        return decision == null ? null : decision.pair;
    }

    /** True while [entry] is benched ([RouteEntry.benchUntil] ahead of [now] by at most [ROUTES_TTL]) or still
     *  inside its backoff window after its last rejection. The window is [backoffBaseSeconds] times 2^(n-1), n the
     *  larger of its death and failure counts, with the multiplier capped at [maxMultiplier]. */
    public static boolean isProbeDue(RouteEntry entry, long now, long backoffBaseSeconds, int maxMultiplier) {
        // Both checks treat a null entry as neither benched nor backed off, so an unrecorded
        // candidate is never held back.
        Long benchUntil = entry != null ? entry.benchUntil : null;
        // A benchUntil more than ROUTES_TTL ahead is ignored, and the backoff check below still
        // applies.
        if (benchUntil != null && now < benchUntil && benchUntil - now <= ROUTES_TTL) {
            return true;
        }
        Long rejectedAt = entry != null ? entry.rejectedAt : null;
        if (rejectedAt == null) {
            return false;
        }
        // entry is non-null here, because a non-null rejectedAt can only come from an entry.
        int deaths = Math.max(entry.deaths, entry.fails);
        // The shift is clamped at 30 so the shifted value stays in range however many deaths pile
        // up. Example: base 1800, deaths 3, fails 1 gives n 3, so 2^2 = 4 and the window is 7200
        // s; with maxMultiplier 2 it is 3600 s. An n of 0 or 1 gives multiplier 1.
        long multiplier = deaths > 1 && maxMultiplier > 1
                ? Math.min(1L << Math.min(deaths - 1, 30), (long) maxMultiplier)
                : 1L;
        long backoffSeconds = backoffBaseSeconds * multiplier;
        long age = now - rejectedAt;
        // A rejection stamped after now (negative age) does not back the entry off.
        return 0 <= age && age <= backoffSeconds;
    }

    /** The rung machine behind {@link #resolve}. It looks at the entries of network [netKey] no older than
     *  [runoverSeconds] whose host|road is among [candidates], and returns the first rung that yields a route:
     *  USER (the newest chosen entry not backed off), HELD ([preferred], only when [honorPins]), MEASURED (the highest
     *  positive rate, or [preferred] when the best is within [ratio] of it), ORDER (the first candidate neither backed
     *  off nor with a positive rate), CYCLE (the rejected candidates, ranked by {@link IndexedMapper} then
     *  {@link FieldSelector}). From HELD on, hosts in [exclude] are skipped. Null when no rung yields a route. */
    public static RungDecision pickCandidate(NetStore store, String netKey, List<HostRoadPair> candidates, long now,
            long runoverSeconds, long backoffBase, int maxHops, int backoffMax, HostRoadPair preferred, double ratio,
            Set<String> exclude, boolean honorPins) {
        NetRoutes snapshot = store.nets.get(netKey);
        if (snapshot == null) {
            return null;
        }
        List<RouteEntry> relevant = new ArrayList<>();
        for (RouteEntry entry : snapshot.paths.values()) {
            // Entries stamped after now have a negative age and pass this filter.
            if (now - entry.at <= runoverSeconds) {
                relevant.add(entry);
            }
        }
        List<RouteEntry> usable = new ArrayList<>();
        for (RouteEntry entry : relevant) {
            // Membership uses HostRoadPair equality; the order of candidates only matters from
            // rung 4 on.
            if (candidates.contains(new HostRoadPair(entry.host, entry.road))) {
                usable.add(entry);
            }
        }
        if (usable.isEmpty()) {
            return null;
        }
        // Lookup by pair for rungs 2–5; a candidate with no usable entry maps to null.
        Map<HostRoadPair, RouteEntry> pathMap = new LinkedHashMap<>();
        for (RouteEntry entry : usable) {
            pathMap.put(new HostRoadPair(entry.host, entry.road), entry);
        }
        /** Rung 1 — the newest chosen route that is not backed off. */
        List<RouteEntry> chosenDue = new ArrayList<>();
        // Rung 1 ignores exclude and the hop limit. A chosen route is returned even if its host is
        // excluded or it has reached maxHops, as long as it is not backed off.
        for (RouteEntry entry : usable) {
            if (entry.source == RouteSource.CHOSEN && !isProbeDue(entry, now, backoffBase, backoffMax)) {
                chosenDue.add(entry);
            }
        }
        RouteEntry held = null;
        for (RouteEntry entry : chosenDue) {
            // Strict > keeps the first of equally timed entries, in map order.
            if (held == null || entry.at > held.at) {
                held = entry;
            }
        }
        if (held != null) {
            return new RungDecision(new HostRoadPair(held.host, held.road), SelectionSource.USER);
        }
        List<RouteEntry> reachable = new ArrayList<>();
        for (RouteEntry entry : usable) {
            if (!exclude.contains(entry.host)) {
                reachable.add(entry);
            }
        }
        List<HostRoadPair> reachablePairs = new ArrayList<>();
        for (HostRoadPair pair : candidates) {
            if (!exclude.contains(pair.host)) {
                reachablePairs.add(pair);
            }
        }
        // When every usable entry's host is excluded, rungs 2–5 are skipped and null is returned,
        // even if reachablePairs still holds candidates without entries.
        if (!reachable.isEmpty()) {
            /** Rung 2 — the preferred route, unless it is backed off or out of hops. */
            if (honorPins && preferred != null && reachablePairs.contains(preferred)) {
                // preferredEntry is null when the preferred pair has no recent entry. Both checks
                // then pass, so a preferred route with no record is held.
                RouteEntry preferredEntry = pathMap.get(preferred);
                if (!isProbeDue(preferredEntry, now, backoffBase, backoffMax)
                        && !exceedsHops(maxHops, preferredEntry)) {
                    return new RungDecision(preferred, SelectionSource.HELD);
                }
            }
            /** Rung 3 — the highest-rate measured route, with the preferred route winning if the best is within the
             *  ratio of it. */
            List<RouteEntry> measured = new ArrayList<>();
            for (RouteEntry entry : reachable) {
                // Only MEASURED entries count here; a CHOSEN entry that also has a rate never
                // reaches this rung.
                if (entry.source == RouteSource.MEASURED
                        && (entry.rate != null ? entry.rate : 0.0) > 0.0
                        && !isProbeDue(entry, now, backoffBase, backoffMax)
                        && !exceedsHops(maxHops, entry)) {
                    measured.add(entry);
                }
            }
            RouteEntry best = null;
            for (RouteEntry entry : measured) {
                // Strict comparison, so among equal rates the first in map order stays best.
                if (best == null || Double.compare(best.rate != null ? best.rate : 0.0,
                        entry.rate != null ? entry.rate : 0.0) < 0) {
                    best = entry;
                }
            }
            if (best != null) {
                // Example: best 110, preferred 100, ratio 1.2 gives 110 ≤ 120, so the preferred
                // route is kept; ratio 1.05 gives 110 > 105, so the best wins. The preferred entry
                // must itself be in measured.
                if (ratio > 1.0 && preferred != null) {
                    RouteEntry preferredEntry = pathMap.get(preferred);
                    double preferredRate = preferredEntry != null && preferredEntry.rate != null
                            ? preferredEntry.rate : 0.0;
                    if (preferredEntry != null && measured.contains(preferredEntry) && preferredRate > 0.0
                            && (best.rate != null ? best.rate : 0.0) <= preferredRate * ratio) {
                        return new RungDecision(preferred, SelectionSource.MEASURED);
                    }
                }
                return new RungDecision(new HostRoadPair(best.host, best.road), SelectionSource.MEASURED);
            }
            /** Rung 4 — the first candidate in order that is not backed off and has no positive rate. */
            HostRoadPair ordered = null;
            for (HostRoadPair candidate : reachablePairs) {
                RouteEntry entry = pathMap.get(candidate);
                // A candidate with no entry passes every check, so an untried candidate is taken
                // here, in list order, before any rejected one is cycled.
                if (!isProbeDue(entry, now, backoffBase, backoffMax) && !exceedsHops(maxHops, entry)
                        && (entry == null || (entry.rate != null ? entry.rate : 0.0) <= 0.0)) {
                    ordered = candidate;
                    break;
                }
            }
            if (ordered != null) {
                return new RungDecision(ordered, SelectionSource.ORDER);
            }
            /** Rung 5 — the cycle over the candidates with a recorded rejection. */
            List<RouteEntry> openEntries = new ArrayList<>();
            // Rung 5 ignores backoff and hop limits. Every reachable candidate with a recorded
            // rejection takes part, so a route is returned whenever one exists.
            for (HostRoadPair pair : reachablePairs) {
                RouteEntry entry = pathMap.get(pair);
                if (entry != null) {
                    openEntries.add(entry);
                }
            }
            List<RouteEntry> rejectedEntries = new ArrayList<>();
            for (RouteEntry entry : openEntries) {
                if (entry.rejectedAt != null) {
                    rejectedEntries.add(entry);
                }
            }
            Function1[] selectors = {new IndexedMapper(maxHops), entry -> ((RouteEntry) entry).rejectedAt};
            RouteEntry oldest = null;
            for (RouteEntry entry : rejectedEntries) {
                if (oldest == null) {
                    oldest = entry;
                    continue;
                }
                int diff = 0;
                // HopSelector decides first and FieldSelector only breaks ties. compareValues
                // orders null before any non-null value.
                for (Function1 selector : selectors) {
                    diff = ComparisonsKt.compareValues((Comparable) selector.invoke(oldest),
                            (Comparable) selector.invoke(entry));
                    if (diff != 0) {
                        break;
                    }
                }
                // diff > 0 means entry sorts before the current pick, so the loop keeps the
                // smallest, and ties keep the earlier candidate.
                if (diff > 0) {
                    oldest = entry;
                }
            }
            if (oldest != null) {
                return new RungDecision(new HostRoadPair(oldest.host, oldest.road), SelectionSource.CYCLE);
            }
        }
        return null;
    }

    /** The route to dial among [candidates] on network [netKey]; null for an empty [netKey] or [candidates].
     *
     *  A given [host] and/or [road] narrows the candidates to a pin: when any candidate matches, the decision is
     *  PIN, on the route {@link #pickCandidate} picks among the matches, or else on the last match. Without a match
     *  the full candidate list goes through {@link #pickCandidate}.
     *
     *  [preferred] is the route to keep while the measured best stays within [ratio] of it ({@code <= 1.0}
     *  disables that); [honorPins] enables the HELD rung for [preferred]. */
    public static RungDecision resolve(NetStore store, String netKey, List<HostRoadPair> candidates, long now,
            String host, String road, long runoverSeconds, long backoffBase, int maxHops, int backoffMax,
            HostRoadPair preferred, double ratio, Set<String> exclude, boolean honorPins) {
        // netKey and candidates must be non-null; only emptiness is checked.
        if (netKey.isEmpty() || candidates.isEmpty()) {
            return null;
        }
        // an explicit host and/or road narrows the candidates to a pin
        List<HostRoadPair> ordered;
        // A given host and road must both match; a lone host or road matches on that field only.
        if (host != null && road != null) {
            List<HostRoadPair> narrowed = new ArrayList<>();
            for (HostRoadPair pair : candidates) {
                if (host.equals(pair.host) && road.equals(pair.road)) {
                    narrowed.add(pair);
                }
            }
            ordered = narrowed;
        } else if (host != null) {
            List<HostRoadPair> narrowed = new ArrayList<>();
            for (HostRoadPair pair : candidates) {
                if (host.equals(pair.host)) {
                    narrowed.add(pair);
                }
            }
            ordered = narrowed;
        } else if (road != null) {
            List<HostRoadPair> narrowed = new ArrayList<>();
            for (HostRoadPair pair : candidates) {
                if (road.equals(pair.road)) {
                    narrowed.add(pair);
                }
            }
            ordered = narrowed;
        } else {
            ordered = Collections.emptyList();
        }
        // No match, or neither host nor road, falls through to the full list; an unmatched pin is
        // not an error.
        if (!ordered.isEmpty()) {
            RungDecision pinned = pickCandidate(store, netKey, ordered, now, runoverSeconds, backoffBase,
                    maxHops, backoffMax, preferred, ratio, exclude, honorPins);
            // The pin always yields a pair: when pickCandidate finds nothing among the matches,
            // the last match is used. Either way the rung is replaced by PIN.
            HostRoadPair principal = pinned != null && pinned.pair != null
                    ? pinned.pair : ordered.get(ordered.size() - 1);
            return new RungDecision(principal, SelectionSource.PIN);
        }
        return pickCandidate(store, netKey, candidates, now, runoverSeconds, backoffBase, maxHops, backoffMax,
                preferred, ratio, exclude, honorPins);
    }

    /** {@link #resolve} without preference, ratio or HELD rung; bits 0x10 and 0x20 of [defaults] drop [host] and
     *  [road] respectively. */
    public static RungDecision resolveDefaults(NetStore store, String netKey, List<HostRoadPair> candidates, long now,
            String host, String road, long runoverSeconds, long backoffBase, int maxHops, int backoffMax,
            Set<String> exclude, int defaults) {
        // ratio 0.0 (≤ 1.0) disables the ratio rule and honorPins false skips HELD; with preferred
        // null neither could apply anyway.
        return resolve(store, netKey, candidates, now, (defaults & 0x10) != 0 ? null : host,
                (defaults & 0x20) != 0 ? null : road, runoverSeconds, backoffBase,
                maxHops, backoffMax, null, 0.0, exclude, false);
    }

    /** The route entries of network [netKey] no older than [ROUTES_TTL], sorted. */
    public static List<RouteEntry> recentEntries(NetStore store, String netKey, long now) {
        NetRoutes snapshot = store.nets.get(netKey);
        // An unknown network gives an empty list, not null.
        Collection<RouteEntry> entries = snapshot != null ? snapshot.paths.values() : Collections.emptyList();
        List<RouteEntry> relevant = new ArrayList<>();
        for (RouteEntry entry : entries) {
            // The same age rule as prune, applied on read, so expired entries that pruning has not
            // yet removed are still left out.
            if (now - entry.at <= ROUTES_TTL) {
                relevant.add(entry);
            }
        }
        relevant.sort(new FieldComparator(3));
        return relevant;
    }

    /** [store] without network [netKey]. */
    public static NetStore removeRoute(NetStore store, String netKey) {
        Map<String, NetRoutes> nets = store.nets;
        // The copy leaves store's own map untouched; removing an absent key yields an equivalent
        // store.
        Map<String, NetRoutes> copy = new LinkedHashMap<>(nets);
        copy.remove(netKey);
        Map<String, NetRoutes> composed;
        int size = copy.size();
        // For 0 or 1 networks the result is an unmodifiable emptyMap or singletonMap; otherwise it
        // is a LinkedHashMap.
        if (size == 0) {
            composed = Collections.emptyMap();
        } else if (size == 1) {
            Map.Entry<String, NetRoutes> only = copy.entrySet().iterator().next();
            composed = Collections.singletonMap(only.getKey(), only.getValue());
        } else {
            composed = copy;
        }
        return NetStore.copy(store, composed);
    }

    /** [snapshot] with route entries older than [ROUTES_TTL] (judged against [now]) dropped, each network capped at
     *  [ROUTES_PER_HOST] entries and the store at [HOSTS_MAX] networks; networks left without entries are dropped. */
    public static NetStore prune(NetStore snapshot, long now) {
        Map<String, NetRoutes> kept = new LinkedHashMap<>();
        for (Map.Entry<String, NetRoutes> e : snapshot.nets.entrySet()) {
            String hostKey = e.getKey();
            NetRoutes hostSnapshot = e.getValue();
            Map<String, RouteEntry> routesCopy = new LinkedHashMap<>();
            for (Map.Entry<String, RouteEntry> routeEntry : hostSnapshot.paths.entrySet()) {
                // The TTL filter runs before the cap, so expired entries never take one of the
                // ROUTES_PER_HOST slots.
                if (now - routeEntry.getValue().at <= ROUTES_TTL) {
                    routesCopy.put(routeEntry.getKey(), routeEntry.getValue());
                }
            }
            // cap per network: the first entries in sorted order
            if (routesCopy.size() > ROUTES_PER_HOST) {
                List<Map.Entry<String, RouteEntry>> freshest = new ArrayList<>(routesCopy.entrySet());
                // Example: 30 fresh entries are sorted and the first 24 kept; the other 6 are
                // dropped.
                freshest.sort(new FieldComparator(4));
                List<Map.Entry<String, RouteEntry>> top = freshest.subList(0, Math.min(ROUTES_PER_HOST, freshest.size()));
                Map<String, RouteEntry> topMap = new LinkedHashMap<>();
                for (Map.Entry<String, RouteEntry> entry : top) {
                    topMap.put(entry.getKey(), entry.getValue());
                }
                routesCopy = topMap;
            }
            // a network without routes is dropped
            if (!routesCopy.isEmpty()) {
                // The network keeps its own at timestamp; pruning does not refresh it.
                kept.put(hostKey, new NetRoutes(hostSnapshot.at, routesCopy));
            }
        }
        // Up to HOSTS_MAX networks keep their map order unsorted; only above the cap are they
        // reordered.
        if (kept.size() <= HOSTS_MAX) {
            return NetStore.copy(snapshot, kept);
        }
        // cap the networks: the first ones in sorted order
        List<Map.Entry<String, NetRoutes>> hostsSorted = new ArrayList<>(kept.entrySet());
        hostsSorted.sort(new FieldComparator(5));
        Map<String, NetRoutes> hostsCapped = new LinkedHashMap<>();
        for (Map.Entry<String, NetRoutes> entry : hostsSorted.subList(0, Math.min(HOSTS_MAX, hostsSorted.size()))) {
            hostsCapped.put(entry.getKey(), entry.getValue());
        }
        return NetStore.copy(snapshot, hostsCapped);
    }

    /** [store] with host|road recorded as the chosen route of network [netKey] at [now]. Every earlier chosen entry
     *  of the network is first copied with a new source; the new entry keeps the previous rate and byte count.
     *  Prunes the store as it goes (TTL + caps). */
    public static NetStore recordChoice(NetStore store, String netKey, String host, String road, long now) {
        Map<String, NetRoutes> nets = store.nets;
        // An empty netKey, host or road returns the same store object, unpruned.
        if (netKey.isEmpty() || host.isEmpty() || road.isEmpty()) {
            return store;
        }
        NetRoutes hostSnapshot = nets.get(netKey);
        if (hostSnapshot == null) {
            // A new network starts with no routes, stamped now.
            hostSnapshot = new NetRoutes(now);
        }
        Map<String, RouteEntry> routes = hostSnapshot.paths;
        RouteEntry existing = routes.get(routeKey(host, road));
        Map<String, RouteEntry> rewritten = new LinkedHashMap<>();
        for (Map.Entry<String, RouteEntry> routeEntry : routes.entrySet()) {
            RouteEntry entry = routeEntry.getValue();
            // Every CHOSEN entry, this pair's included, is rewritten before the put below, which
            // then replaces this pair's rewrite with the new entry.
            rewritten.put(routeEntry.getKey(), entry.source == RouteSource.CHOSEN
                    ? RouteEntry.copy(entry, null, 0, 0, null, 1007)
                    : entry);
        }
        Map<String, RouteEntry> newRoutes = new LinkedHashMap<>(rewritten);
        // The new entry starts with no rejection and zero fails and deaths, so choosing a route
        // clears its backoff; rate and bytes carry over from the previous record.
        newRoutes.put(routeKey(host, road), new RouteEntry(host, road, existing != null ? existing.rate : null,
                existing != null ? existing.bytes : null, RouteSource.CHOSEN, now, null, 0, 0, 640));
        NetRoutes updated = new NetRoutes(now, newRoutes);
        Map<String, NetRoutes> newNets;
        // For a store with no networks the result map is an unmodifiable singletonMap.
        if (nets.isEmpty()) {
            newNets = Collections.singletonMap(netKey, updated);
        } else {
            Map<String, NetRoutes> mutable = new LinkedHashMap<>(nets);
            mutable.put(netKey, updated);
            newNets = mutable;
        }
        // Pruned with the same now, so the new entry (at = now) always passes the TTL filter.
        return prune(NetStore.copy(store, newNets), now);
    }

    /** [store] with a measurement applied for host|road on network [netKey], timestamped [now]. Prunes the
     *  store as it goes (TTL + caps). A chosen entry stays chosen. Without a rate ({@code rate <= 0}) `fails` is not
     *  reset — "not measurable" is not "alive". */
    public static NetStore recordMeasure(NetStore store, String netKey, String host, String road, Double rate,
            Integer bytes, long now) {
        Map<String, NetRoutes> nets = store.nets;
        if (netKey.isEmpty() || host.isEmpty() || road.isEmpty()) {
            return store;
        }
        NetRoutes hostSnapshot = nets.get(netKey);
        if (hostSnapshot == null) {
            hostSnapshot = new NetRoutes(now);
        }
        Map<String, RouteEntry> routes = hostSnapshot.paths;
        String routeKey = routeKey(host, road);
        RouteEntry existing = routes.get(routeKey);
        Map<String, RouteEntry> newRoutes = new LinkedHashMap<>(routes);
        String key = routeKey(host, road);
        // A chosen route stays chosen after a measurement, so rung 1 can still pick it.
        RouteSource source = existing != null && existing.source == RouteSource.CHOSEN
                ? RouteSource.CHOSEN : RouteSource.MEASURED;
        Long rejectedAt = existing != null ? existing.rejectedAt : null;
        // rate must be non-null: unboxing here throws NullPointerException on null.
        double rateVal = rate;
        // Example: existing fails 2 and rate 0.0 keep fails at 2; rate 350.0 sets it to 0. deaths
        // and rejectedAt always carry over, so a measurement alone does not end a backoff.
        int fails = rateVal > 0.0 ? 0 : (existing != null ? existing.fails : 0);
        int deaths = existing != null ? existing.deaths : 0;
        // at becomes now, which restarts the entry's TTL age.
        newRoutes.put(key, new RouteEntry(host, road, rate, bytes, source, now, rejectedAt, fails, deaths, 512));
        NetRoutes updated = new NetRoutes(now, newRoutes);
        Map<String, NetRoutes> newNets;
        if (nets.isEmpty()) {
            newNets = Collections.singletonMap(netKey, updated);
        } else {
            Map<String, NetRoutes> mutable = new LinkedHashMap<>(nets);
            mutable.put(netKey, updated);
            newNets = mutable;
        }
        return prune(NetStore.copy(store, newNets), now);
    }

    /** [store] with a failed dial recorded against the host|road on network [netKey]: the rejection time becomes
     *  [now], the failure count grows when [scopedSweep], and the death count restarts at one when [harvestAge]
     *  reaches [fleetPeersTtl], else grows by one; a null [harvestAge] leaves it unchanged. Prunes the store as it
     *  goes (TTL + caps). */
    public static NetStore recordFailure(NetStore store, String netKey, String host, String road, long now,
            boolean scopedSweep, Long harvestAge, long fleetPeersTtl) {
        Map<String, NetRoutes> nets = store.nets;
        if (netKey.isEmpty() || host.isEmpty() || road.isEmpty()) {
            return store;
        }
        NetRoutes hostSnapshot = nets.get(netKey);
        if (hostSnapshot == null) {
            hostSnapshot = new NetRoutes(now);
        }
        Map<String, RouteEntry> routes = hostSnapshot.paths;
        String routeKey = routeKey(host, road);
        RouteEntry existing = routes.get(routeKey);
        Map<String, RouteEntry> newRoutes = new LinkedHashMap<>(routes);
        String key = routeKey(host, road);
        RouteEntry entry;
        if (existing != null) {
            entry = existing;
        } else {
            // A failure on an unrecorded pair creates a MEASURED entry stamped now, with no rate.
            entry = new RouteEntry(host, road, null, null, RouteSource.MEASURED, now, null, 0, 0, 960);
        }
        int fails = entry.fails;
        int deaths = entry.deaths;
        // Example: deaths 2, fleetPeersTtl 3600: harvestAge 100 gives 3, harvestAge 3600 resets to
        // 1, null leaves 2.
        if (harvestAge != null) {
            if (harvestAge >= fleetPeersTtl) {
                deaths = 1;
            } else {
                deaths = deaths + 1;
            }
        }
        // fails grows only for a scoped sweep. It alone drives exceedsHops, while the larger of
        // fails and deaths sets the backoff window in isProbeDue.
        newRoutes.put(key, RouteEntry.copy(entry, now, scopedSweep ? (fails + 1) : fails, deaths, null, 575));
        NetRoutes updated = new NetRoutes(now, newRoutes);
        Map<String, NetRoutes> newNets;
        if (nets.isEmpty()) {
            newNets = Collections.singletonMap(netKey, updated);
        } else {
            Map<String, NetRoutes> mutable = new LinkedHashMap<>(nets);
            mutable.put(netKey, updated);
            newNets = mutable;
        }
        return prune(NetStore.copy(store, newNets), now);
    }
}

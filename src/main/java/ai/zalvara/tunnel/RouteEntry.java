/*
 * Immutable record of one route measurement: a host, a road, an optional rate and byte count, a
 * source, a time, and failure bookkeeping fields. A full constructor stores every field, and a
 * bitmask constructor fills in defaults. copy builds a changed entry that always keeps host, road,
 * rate, bytes and at. Equality and hashing cover all ten fields.
 */
package ai.zalvara.tunnel;

import kotlin.jvm.internal.Intrinsics;

public final class RouteEntry {
    public final Long benchUntil;

    public final Integer bytes;

    public final int deaths;

    public final int fails;

    public final String host;

    public final long at;

    public final RouteSource source;

    public final Long rejectedAt;

    public final String road;

    public final Double rate;

    /**
     * Bitmask constructor: bit 64 forces rejectedAt to null, bit 128 forces fails to 0, bit 256
     * forces deaths to 0, and benchUntil is always null. For example, mask 448 yields null, 0 and
     * 0 whatever values were passed.
     */
    public RouteEntry(String str, String str2, Double d, Integer num, RouteSource routeSource, long j, Long l, int i, int i2, int i3) {
        this(str, str2, d, num, routeSource, j, (i3 & 64) == 0 ? l : null, (i3 & 128) != 0 ? 0 : i, (i3 & 256) != 0 ? 0 : i2, null);
    }

    /**
     * Each set bit keeps the old field and each clear bit takes the argument: 16 for source, 64
     * for rejectedAt, 128 for fails, 256 for deaths and 512 for benchUntil. A clear bit 16 sets
     * source to MEASURED, since no source argument exists. Mask 400 (16+128+256) keeps source,
     * fails and deaths but replaces rejectedAt with l and benchUntil with l2.
     */
    public static RouteEntry copy(RouteEntry routeEntry, Long l, int i, int i2, Long l2, int i3) {
        String str = routeEntry.host;
        String str2 = routeEntry.road;
        Double d = routeEntry.rate;
        Integer num = routeEntry.bytes;
        RouteSource routeSource = (i3 & 16) != 0 ? routeEntry.source : RouteSource.MEASURED;
        long j = routeEntry.at;
        Long l3 = (i3 & 64) != 0 ? routeEntry.rejectedAt : l;
        int i4 = (i3 & 128) != 0 ? routeEntry.fails : i;
        int i5 = (i3 & 256) != 0 ? routeEntry.deaths : i2;
        Long l4 = (i3 & 512) != 0 ? routeEntry.benchUntil : l2;
        return new RouteEntry(str, str2, d, num, routeSource, j, l3, i4, i5, l4);
    }

    /**
     * Accumulates the fields with multiplier 31 in the same order equals checks them, counting
     * each null boxed field (rate, bytes, rejectedAt, benchUntil) as 0. host and source are
     * dereferenced, so they must be non-null.
     */
    public final int hashCode() {
        int hash = ViewFactory.hashCombineString(this.host.hashCode() * 31, 31, this.road);
        Double d = this.rate;
        int iHashCode = (hash + (d == null ? 0 : d.hashCode())) * 31;
        Integer num = this.bytes;
        int iHashCode2 = (iHashCode + (num == null ? 0 : num.hashCode())) * 31;
        int atHash = ViewFactory.hashCombineLong(this.at, (this.source.hashCode() + iHashCode2) * 31, 31);
        Long l = this.rejectedAt;
        int iHashCode3 = (atHash + (l == null ? 0 : l.hashCode())) * 31;
        int failsHash = ViewFactory.hashCombine(this.fails, iHashCode3, 31);
        int deathsHash = ViewFactory.hashCombine(this.deaths, failsHash, 31);
        Long l2 = this.benchUntil;
        return deathsHash + (l2 != null ? l2.hashCode() : 0);
    }

    /**
     * Full constructor: stores all ten fields exactly as passed, with no checks.
     */
    public RouteEntry(String host, String road, Double rate, Integer bytes, RouteSource source, long at, Long l, int i, int i2, Long l2) {
        this.host = host;
        this.road = road;
        this.rate = rate;
        this.bytes = bytes;
        this.source = source;
        this.at = at;
        this.rejectedAt = l;
        this.fails = i;
        this.deaths = i2;
        this.benchUntil = l2;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof RouteEntry)) {
            return false;
        }
        RouteEntry routeEntry = (RouteEntry) obj;
        if (!Intrinsics.areEqual(this.host, routeEntry.host)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.road, routeEntry.road)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.rate, routeEntry.rate)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.bytes, routeEntry.bytes)) {
            return false;
        }
        // source is compared by reference with != rather than through areEqual.
        if (this.source != routeEntry.source) {
            return false;
        }
        if (this.at != routeEntry.at) {
            return false;
        }
        if (!Intrinsics.areEqual(this.rejectedAt, routeEntry.rejectedAt)) {
            return false;
        }
        if (this.fails != routeEntry.fails) {
            return false;
        }
        if (this.deaths != routeEntry.deaths) {
            return false;
        }
        return Intrinsics.areEqual(this.benchUntil, routeEntry.benchUntil);
    }

    public final String toString() {
        return "Entry(host=" + this.host + ", road=" + this.road + ", rate=" + this.rate + ", bytes=" + this.bytes + ", source=" + this.source + ", at=" + this.at + ", rejectedAt=" + this.rejectedAt + ", fails=" + this.fails + ", deaths=" + this.deaths + ", benchUntil=" + this.benchUntil + ")";
    }
}

/*
 * Immutable value describing a policy: an optional id and timestamp, two ordered lists for wifi
 * and cellular, a FailoverSettings value named all, and a per-key map byLine. equals, hashCode and
 * toString cover all six fields, so two policies with the same contents compare equal. id, at and
 * both lists may be null, but all and byLine are dereferenced directly and must be non-null.
 */
package ai.zalvara.tunnel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class Policy {
    public final String id;
    public final Long at;
    /**
     * Compared with List.equals, so the same entries in a different order make a different policy.
     */
    public final List roadOrderWifi;
    public final List roadOrderCellular;
    public final FailoverSettings all;
    /**
     * Map equality ignores insertion order, so two maps with the same entries added in a different
     * order still match.
     */
    public final LinkedHashMap byLine;

    public Policy(String id, Long at, ArrayList roadOrderWifi, ArrayList roadOrderCellular, FailoverSettings all, LinkedHashMap byLine) {
        this.id = id;
        this.at = at;
        this.roadOrderWifi = roadOrderWifi;
        this.roadOrderCellular = roadOrderCellular;
        this.all = all;
        this.byLine = byLine;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Policy)) {
            return false;
        }
        Policy other = (Policy) obj;
        if (!Intrinsics.areEqual(this.id, other.id)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.at, other.at)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.roadOrderWifi, other.roadOrderWifi)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.roadOrderCellular, other.roadOrderCellular)) {
            return false;
        }
        if (!this.all.equals(other.all)) {
            return false;
        }
        return this.byLine.equals(other.byLine);
    }

    @Override
    public final int hashCode() {
        String str = this.id;
        int prime = 0;
        // Example: with id, at and both lists null, every step up to the fourth adds 0, and the
        // result reduces to all.hashCode() * 31 + byLine.hashCode().
        int hashCode = (str == null ? 0 : str.hashCode()) * 31;
        Long l = this.at;
        int hashCode2 = (hashCode + (l == null ? 0 : l.hashCode())) * 31;
        List list = this.roadOrderWifi;
        int hashCode3 = (hashCode2 + (list == null ? 0 : list.hashCode())) * 31;
        List list2 = this.roadOrderCellular;
        if (list2 != null) {
            prime = list2.hashCode();
        }
        return ((((hashCode3 + prime) * 31) + this.all.hashCode()) * 31) + this.byLine.hashCode();
    }

    @Override
    public final String toString() {
        return "Policy(id=" + this.id + ", at=" + this.at + ", roadOrderWifi=" + this.roadOrderWifi + ", roadOrderCellular=" + this.roadOrderCellular + ", all=" + this.all + ", byLine=" + this.byLine + ")";
    }
}

/*
 * An immutable value that holds a list of URLs, an index into it, a triedHere set and a
 * roadSuspect flag; equality, hashing and the text form all cover all four fields.
 */
package ai.zalvara.tunnel;

import java.util.List;
import java.util.Set;
import kotlin.jvm.internal.Intrinsics;

public final class Ladder {

    public final List urls;

    public final int index;

    public final Set triedHere;

    public final boolean roadSuspect;

    public Ladder(List urls, int i, Set set, boolean z) {
        this.urls = urls;
        this.index = i;
        this.triedHere = set;
        this.roadSuspect = z;
    }

    /**
     * Works like a data-class copy: urls are always kept and triedHere always comes from set,
     * while mask bits 2 and 8 keep the old index and the old roadSuspect instead of the given
     * values; for example, a mask of 10 changes only triedHere.
     */
    public static Ladder copy(
            Ladder ladder, int i, Set set, boolean z, int i2) {
        List list = ladder.urls;
        if ((i2 & 2) != 0) {
            i = ladder.index;
        }
        if ((i2 & 8) != 0) {
            z = ladder.roadSuspect;
        }
        return new Ladder(list, i, set, z);
    }

    @Override
    public final int hashCode() {
        List list = this.urls;
        int iHashCode = ViewFactory.hashCombine(this.index, list.hashCode() * 31, 31);
        Set set = this.triedHere;
        // Each field is folded in with a factor of 31 and only fields that equals compares are
        // used, so equal Ladders get equal hashes.
        return Boolean.hashCode(this.roadSuspect) + ((set.hashCode() + iHashCode) * 31);
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Ladder)) {
            return false;
        }
        Ladder other = (Ladder) obj;
        if (!Intrinsics.areEqual(this.urls, other.urls)) {
            return false;
        }
        if (this.index != other.index) {
            return false;
        }
        if (!Intrinsics.areEqual(this.triedHere, other.triedHere)) {
            return false;
        }
        return this.roadSuspect == other.roadSuspect;
    }

    @Override
    public final String toString() {
        Set set = this.triedHere;
        return "Ladder(urls=" + this.urls + ", index=" + this.index + ", triedHere=" + set + ", roadSuspect=" + this.roadSuspect + ")";
    }
}

/*
 * Value wrapper around a list of entries: equals, hashCode and toString all delegate to the list,
 * so two requests with equal lists are equal.
 */
package ai.zalvara.tunnel;

import java.util.List;

// Request to show the given list entries.
public final class ShowList {
    /**
     * This is the caller's list, not a copy, so later changes to it show up here and change the
     * hash.
     */
    public final List entries;

    public ShowList(List entries) {
        // A null list fails here at construction rather than later in hashCode or equals.
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(entries, "entries");
        this.entries = entries;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ShowList)) {
            return false;
        }
        ShowList other = (ShowList) o;
        if (!kotlin.jvm.internal.Intrinsics.areEqual(entries, other.entries)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        return entries.hashCode();
    }

    @Override
    public final String toString() {
        return "Show(entries=" + entries + ")";
    }
}

/*
 * Value holder for a network key, a set of failed entries and an exhausted flag. equals, hashCode
 * and toString all cover the three fields, so two records with the same key and set but different
 * flags are distinct.
 */
package ai.zalvara.tunnel;

import java.util.Set;

import kotlin.jvm.internal.Intrinsics;

/** Какие кандидаты отвалились в сети [networkKey] и исчерпаны ли они. */
public final class FailureRecord {
    public final String networkKey;
    public final Set failed;
    public final boolean exhausted;

    public FailureRecord(String networkKey, Set failed, boolean exhausted) {
        this.networkKey = networkKey;
        this.failed = failed;
        this.exhausted = exhausted;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof FailureRecord)) return false;
        FailureRecord other2 = (FailureRecord) other;
        if (!Intrinsics.areEqual(networkKey, other2.networkKey)) return false;
        if (!Intrinsics.areEqual(failed, other2.failed)) return false;
        return exhausted == other2.exhausted;
    }

    @Override
    public final int hashCode() {
        // Combines as ((networkKey * 31) + failed) * 31 + hash of exhausted, the same fields in
        // the same order that equals checks.
        return Boolean.hashCode(exhausted) + ((failed.hashCode() + (networkKey.hashCode() * 31)) * 31);
    }

    @Override
    public final String toString() {
        return "Record(networkKey=" + networkKey + ", failed=" + failed + ", exhausted=" + exhausted + ')';
    }
}

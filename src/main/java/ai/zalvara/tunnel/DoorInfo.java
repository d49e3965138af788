/*
 * Value holder pairing a name with a list of addresses. Equality and hashing use both fields
 * together, and toString prints them as Door(name=..., addresses=...).
 */
package ai.zalvara.tunnel;

import java.util.List;

/** Дверь: имя и список адресов. */
public final class DoorInfo {
    public final String name;
    public final List addresses;

    public DoorInfo(String name, List addresses) {
        this.name = name;
        this.addresses = addresses;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof DoorInfo)) return false;
        DoorInfo other2 = (DoorInfo) other;
        if (!kotlin.jvm.internal.Intrinsics.areEqual(name, other2.name)) return false;
        return kotlin.jvm.internal.Intrinsics.areEqual(addresses, other2.addresses);
    }

    @Override
    public final int hashCode() {
        // Hash is name.hashCode() * 31 + addresses.hashCode(), built from the same two fields that
        // equals compares, so equal doors hash alike.
        return addresses.hashCode() + (name.hashCode() * 31);
    }

    @Override
    public final String toString() {
        return "Door(name=" + name + ", addresses=" + addresses + ')';
    }
}

/*
 * Immutable snapshot of three facts: a foreground flag, a validated flag and a transport string.
 * Equality covers all three fields.
 */
package ai.zalvara.tunnel;

import kotlin.jvm.internal.Intrinsics;

public final class Seen {
    public final boolean foreground;
    public final boolean validated;
    public final String transport;

    @Override
    public final String toString() {
        return "Seen(foreground=" + this.foreground + ", validated=" + this.validated + ", transport=" + this.transport + ")";
    }

    @Override
    public final int hashCode() {
        // hashCode calls transport.hashCode() directly, so it requires a non-null transport even
        // though equals compares transport through areEqual.
        return (((Boolean.hashCode(this.foreground) * 31) + Boolean.hashCode(this.validated)) * 31) + this.transport.hashCode();
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Seen)) {
            return false;
        }
        Seen seen = (Seen) other;
        if (this.foreground != seen.foreground) {
            return false;
        }
        if (this.validated != seen.validated) {
            return false;
        }
        return Intrinsics.areEqual(this.transport, seen.transport);
    }

    public Seen(boolean foreground, boolean validated, String transport) {
        this.foreground = foreground;
        this.validated = validated;
        this.transport = transport;
    }
}

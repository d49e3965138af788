/*
 * Immutable holder for one long, plusUntil; it is compared and hashed by that value alone, and
 * toString prints NoDays(plusUntil=...).
 */
package ai.zalvara.tunnel;

public final class NoDays {

    public final long plusUntil;

    public NoDays(long plusUntil) {
        this.plusUntil = plusUntil;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof NoDays)) {
            return false;
        }
        NoDays noDays = (NoDays) obj;
        return this.plusUntil == noDays.plusUntil;
    }

    public final int hashCode() {
        return Long.hashCode(this.plusUntil);
    }

    public final String toString() {
        return "NoDays(plusUntil=" + this.plusUntil + ")";
    }
}

/*
 * Immutable value for one chip: a key and label that must not be null, an optional note, spoken
 * text and badge, selected and enabled flags, and an optional tap callback. The first constructor
 * stores all eight values as given. The second constructor sets spoken and badge to null and can
 * force enabled on. equals, hashCode and toString all cover the same eight fields. The callback
 * counts too, so two chips with the same text can still be unequal if their onTap objects are not
 * equal.
 */
package ai.zalvara.tunnel;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

public final class Chip {
    /**
     * Checked non-null in the constructor, together with label; every other reference field may be
     * null.
     */
    public final String key;

    public final String label;

    public final String note;

    public final String spoken;

    public final boolean selected;

    public final boolean enabled;

    public final String badge;

    /**
     * May be null. It is compared with Intrinsics.areEqual, so the callback object's own equals
     * decides whether two chips match.
     */
    public final Function0 onTap;

    public Chip(String key, String label, String note, String spoken, boolean selected, boolean enabled, String badge, Function0 onTap) {
        Intrinsics.checkNotNullParameter(key, "key");
        Intrinsics.checkNotNullParameter(label, "label");
        this.key = key;
        this.label = label;
        this.note = note;
        this.spoken = spoken;
        this.selected = selected;
        this.enabled = enabled;
        this.badge = badge;
        this.onTap = onTap;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Chip)) {
            return false;
        }
        Chip chip = (Chip) obj;
        if (!Intrinsics.areEqual(key, chip.key)) {
            return false;
        }
        if (!Intrinsics.areEqual(label, chip.label)) {
            return false;
        }
        if (!Intrinsics.areEqual(note, chip.note)) {
            return false;
        }
        if (!Intrinsics.areEqual(spoken, chip.spoken)) {
            return false;
        }
        if (selected != chip.selected) {
            return false;
        }
        if (enabled != chip.enabled) {
            return false;
        }
        if (!Intrinsics.areEqual(badge, chip.badge)) {
            return false;
        }
        // This is the last check; it only passes if both callbacks are null or the callback's
        // equals returns true.
        if (!Intrinsics.areEqual(onTap, chip.onTap)) {
            return false;
        }
        return true;
    }

    public final int hashCode() {
        // Fields are folded by 31 in the order equals compares them; a null note, spoken, badge or
        // onTap adds 0.
        int hashCombineString = (ViewFactory.hashCombineString(key.hashCode() * 31, 31, label) + (note == null ? 0 : note.hashCode())) * 31;
        String str = this.spoken;
        int iHashCode2 = (hashCombineString + (str == null ? 0 : str.hashCode())) * 31;
        boolean isSelected = this.selected;
        int i = (iHashCode2 + Boolean.hashCode(isSelected)) * 31;
        boolean isEnabled = this.enabled;
        int i2 = (i + Boolean.hashCode(isEnabled)) * 31;
        String str2 = this.badge;
        // onTap is added after the final multiply by 31, so it is the only field not folded by 31
        // again.
        return (this.onTap == null ? 0 : this.onTap.hashCode()) + ((i2 + (str2 != null ? str2.hashCode() : 0)) * 31);
    }

    public final String toString() {
        StringBuilder sb = new StringBuilder("Chip(key=");
        sb.append(key);
        sb.append(", label=");
        sb.append(label);
        sb.append(", note=");
        ViewFactory.appendFourParts(sb, note, ", spoken=", this.spoken, ", selected=");
        sb.append(this.selected);
        sb.append(", enabled=");
        sb.append(this.enabled);
        sb.append(", badge=");
        sb.append(this.badge);
        sb.append(", onTap=");
        sb.append(this.onTap);
        sb.append(")");
        return sb.toString();
    }

    // Bit 0x20 of defaults makes the chip enabled regardless of the enabled argument.
    public Chip(String key, String label, String note, boolean selected, boolean enabled, Function0 onTap, int defaults) {
        // Only bit 0x20 of defaults is read; other bits have no effect. For example, defaults 32
        // with enabled false gives an enabled chip, and defaults 0 keeps false.
        this(key, label, note, null, selected, (defaults & 32) != 0 ? true : enabled, null, onTap);
    }
}

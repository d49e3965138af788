/*
 * Holds one support message with a mine flag, its text, a seq number and an urgent flag, as an
 * immutable value compared over all four fields.
 */
package ai.zalvara.tunnel;

import kotlin.jvm.internal.Intrinsics;

public final class SupportMessage {
    public final boolean mine;
    public final String text;
    public final long seq;
    public final boolean urgent;

    public SupportMessage(boolean mine, String text, long seq, boolean urgent) {
        this.mine = mine;
        this.text = text;
        this.seq = seq;
        this.urgent = urgent;
    }

    @Override
    public final int hashCode() {
        // The hash is built in field order, mine first, then text and seq folded in through
        // ViewFactory with multiplier 31, and urgent added last, so every field equals checks also
        // shapes the hash.
        int textHash = ViewFactory.hashCombineString(Boolean.hashCode(this.mine) * 31, 31, this.text);
        int seqHash = ViewFactory.hashCombineLong(this.seq, textHash, 31);
        return Boolean.hashCode(this.urgent) + seqHash;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SupportMessage)) return false;
        SupportMessage other = (SupportMessage) o;
        if (this.mine != other.mine) return false;
        // text is compared null-safely, so two messages with null text can be equal.
        if (!Intrinsics.areEqual(this.text, other.text)) return false;
        if (this.seq != other.seq) return false;
        if (this.urgent != other.urgent) return false;
        return true;
    }

    @Override
    public final String toString() {
        String result = "SupportMessage(mine=" + this.mine + ", text=" + this.text + ", seq=" + this.seq + ", urgent=" + this.urgent + ")";
        return result;
    }
}

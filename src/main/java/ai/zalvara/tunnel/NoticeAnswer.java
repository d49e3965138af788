/*
 * Immutable reply record holding two counts, an optional build number and two optional Long
 * values, with field-by-field equality that allows nulls.
 */
package ai.zalvara.tunnel;

import kotlin.jvm.internal.Intrinsics;

public final class NoticeAnswer {
    public final int replies;
    public final int broadcasts;
    public final String buildNumber;
    /**
     * Nullable, as are buildNumber and reconnectAt; equals, hashCode and toString all accept null
     * for these three.
     */
    public final Long until;
    public final Long reconnectAt;

    public NoticeAnswer(int replies, int broadcasts, String buildNumber, Long until, Long reconnectAt) {
        this.replies = replies;
        this.broadcasts = broadcasts;
        this.buildNumber = buildNumber;
        this.until = until;
        this.reconnectAt = reconnectAt;
    }

    @Override
    public final int hashCode() {
        int hash = Integer.hashCode(replies) * 31;
        int mixed = ViewFactory.hashCombine(broadcasts, hash, 31);
        String buildNumber = this.buildNumber;
        // Each field's hash is added, then the sum is multiplied by 31, and a null field counts as
        // 0. For example, with buildNumber, until and reconnectAt all null, the result is mixed ×
        // 961.
        int hash2 = (mixed + (buildNumber == null ? 0 : buildNumber.hashCode())) * 31;
        Long until = this.until;
        int hash3 = (hash2 + (until == null ? 0 : until.hashCode())) * 31;
        Long reconnectAt = this.reconnectAt;
        return hash3 + (reconnectAt != null ? reconnectAt.hashCode() : 0);
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof NoticeAnswer)) {
            return false;
        }
        NoticeAnswer other = (NoticeAnswer) obj;
        if (replies != other.replies) {
            return false;
        }
        if (broadcasts != other.broadcasts) {
            return false;
        }
        // Intrinsics.areEqual treats two nulls as equal, so two answers that both lack a build
        // number still match.
        if (!Intrinsics.areEqual(buildNumber, other.buildNumber)) {
            return false;
        }
        if (!Intrinsics.areEqual(until, other.until)) {
            return false;
        }
        if (!Intrinsics.areEqual(reconnectAt, other.reconnectAt)) {
            return false;
        }
        return true;
    }

    @Override
    public final String toString() {
        return "NoticeAnswer(replies=" + replies + ", broadcasts=" + broadcasts + ", buildNumber=" + buildNumber
                + ", until=" + until + ", reconnectAt=" + reconnectAt + ")";
    }
}

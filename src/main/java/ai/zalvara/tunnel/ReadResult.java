package ai.zalvara.tunnel;

import kotlin.Result;
import kotlin.jvm.internal.Intrinsics;

/**
 * All three fields may be null. equals and hashCode treat two nulls as equal and hash a null as 0.
 */
public final class ReadResult {
    public final Params local;
    public final Object account;
    public final String referral;

    public ReadResult(Object obj, String str, Params accountInfo) {
        this.account = obj;
        this.referral = str;
        this.local = accountInfo;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ReadResult)) {
            return false;
        }
        ReadResult readResult = (ReadResult) obj;
        if (!Intrinsics.areEqual(this.account, readResult.account)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.referral, readResult.referral)) {
            return false;
        }
        return Intrinsics.areEqual(this.local, readResult.local);
    }

    public final int hashCode() {
        Object obj = this.account;
        int hashCode = ((obj == null ? 0 : obj.hashCode()) * 31) + (this.referral == null ? 0 : this.referral.hashCode());
        Params accountInfo = this.local;
        return ((hashCode * 31) + (accountInfo != null ? accountInfo.hashCode() : 0));
    }

    public final String toString() {
        Object obj = this.account;
        // A Failure account prints as itself; any other value, null included, is shown wrapped as
        // Success(...).
        return "Read(account=" + (obj instanceof Result.Failure ? obj.toString() : "Success(" + this.account + ")") + ", referral=" + this.referral + ", local=" + this.local + ")";
    }
}

package ai.zalvara.tunnel;

import kotlin.jvm.internal.Intrinsics;

public final class ProbeOutcome {
    public final Params getParams() {
        return this.params;
    }

    public final ServiceCatalogue getCatalogue() {
        return this.catalogue;
    }

    public final boolean isFresh() {
        return this.fresh;
    }

    public final String getNote() {
        return this.note;
    }

    public final Params params;
    public final ServiceCatalogue catalogue;
    public final boolean fresh;
    public final String note;

    public ProbeOutcome(Params accountInfo, ServiceCatalogue serviceCatalogue, boolean z, String str) {
        // Only params is required. catalogue and note may be null, and equals and hashCode accept
        // that, hashing a null as 0.
        Intrinsics.checkNotNullParameter(accountInfo, "params");
        this.params = accountInfo;
        this.catalogue = serviceCatalogue;
        this.fresh = z;
        this.note = str;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ProbeOutcome)) {
            return false;
        }
        ProbeOutcome probeOutcome = (ProbeOutcome) obj;
        if (!Intrinsics.areEqual(this.params, probeOutcome.params)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.catalogue, probeOutcome.catalogue)) {
            return false;
        }
        if (this.fresh != probeOutcome.fresh) {
            return false;
        }
        return Intrinsics.areEqual(this.note, probeOutcome.note);
    }

    public final int hashCode() {
        // Fields are hashed in the order params, catalogue, fresh, note, with each step
        // multiplying by 31.
        int hashCode = (this.params.hashCode() * 31) + (this.catalogue == null ? 0 : this.catalogue.hashCode());
        int hashCode2 = ((hashCode * 31) + Boolean.hashCode(this.fresh)) * 31;
        return hashCode2 + (this.note != null ? this.note.hashCode() : 0);
    }

    public final String toString() {
        return "Outcome(params=" + this.params + ", catalogue=" + this.catalogue + ", fresh=" + this.fresh + ", note=" + this.note + ")";
    }
}

/*
 * Immutable snapshot of a guided setup run: a stage, the current probe phase, a position index out
 * of total, the candidate under test, the results gathered so far, a finished flag and an outcome.
 * A new run starts from the short constructor. Each step makes a new snapshot through copy, which
 * can replace every field except stage and total. SocketProtector hands each snapshot to
 * TunnelService, which keeps it along with its results.
 */
package ai.zalvara.tunnel;

import java.util.ArrayList;
import java.util.List;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

public final class SetupProgress {
    public final RouteType stage;
    public final ProbeEvent phase;
    public final int index;
    public final int total;
    public final TransportCandidate candidate;
    public final List<ProbeResult> results;
    public final boolean finished;
    public final ResultMarker outcome;

    /**
     * Starting snapshot: index 0, empty results, no phase, candidate or outcome, not finished,
     * with i as total, and bit 1 of i2 replaces routeType with ROADS. Example: (null, 5, 1) gives
     * stage ROADS at index 0 of 5.
     */
    public SetupProgress(RouteType routeType, int i, int i2) {
        this((i2 & 1) != 0 ? RouteType.ROADS : routeType, null, 0, i, null, CollectionsKt.emptyList(), false, null);
    }

    public SetupProgress(RouteType stage, ProbeEvent probeEvent, int i, int i2, TransportCandidate transportCandidate, List<ProbeResult> results, boolean z, ResultMarker resultMarker) {
        Intrinsics.checkNotNullParameter(stage, "stage");
        this.stage = stage;
        this.phase = probeEvent;
        this.index = i;
        this.total = i2;
        this.candidate = transportCandidate;
        this.results = results;
        this.finished = z;
        this.outcome = resultMarker;
    }

    /**
     * Each set bit of i2 keeps the source's value instead of the argument: 2 for phase, 4 for
     * index, 16 for candidate, 32 for results, 64 for finished and 128 for outcome. Example: i2 =
     * 178 (2+16+32+128) with i = 3 and z = true keeps phase, candidate, results and outcome, and
     * sets index 3 and finished true.
     */
    public static SetupProgress copy(SetupProgress setupProgress, ProbeEvent probeEvent, int i, TransportCandidate transportCandidate, ArrayList arrayList, boolean z, ResultMarker resultMarker, int i2) {
        RouteType stage = setupProgress.stage;
        ProbeEvent probeEvent2 = (i2 & 2) != 0 ? setupProgress.phase : probeEvent;
        int i3 = (i2 & 4) != 0 ? setupProgress.index : i;
        int i4 = setupProgress.total;
        TransportCandidate candidate = (i2 & 16) != 0 ? setupProgress.candidate : transportCandidate;
        List list = arrayList;
        if ((i2 & 32) != 0) {
            list = setupProgress.results;
        }
        List results = list;
        boolean z2 = (i2 & 64) != 0 ? setupProgress.finished : z;
        ResultMarker resultMarker2 = (i2 & 128) != 0 ? setupProgress.outcome : resultMarker;
        // getClass serves as the null check on the source.
        setupProgress.getClass();
        Intrinsics.checkNotNullParameter(stage, "stage");
        // results must end up non-null, so a null list is allowed only when bit 32 is set.
        Intrinsics.checkNotNullParameter(results, "results");
        return new SetupProgress(stage, probeEvent2, i3, i4, candidate, results, z2, resultMarker2);
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof SetupProgress)) {
            return false;
        }
        SetupProgress setupProgress = (SetupProgress) obj;
        // stage and phase are compared by identity, while candidate, results and outcome are
        // compared with equals that accepts nulls.
        return this.stage == setupProgress.stage && this.phase == setupProgress.phase && this.index == setupProgress.index && this.total == setupProgress.total && Intrinsics.areEqual(this.candidate, setupProgress.candidate) && Intrinsics.areEqual(this.results, setupProgress.results) && this.finished == setupProgress.finished && Intrinsics.areEqual(this.outcome, setupProgress.outcome);
    }

    public final int hashCode() {
        int hashCode = this.stage.hashCode() * 31;
        ProbeEvent probeEvent = this.phase;
        int hashCombine = ViewFactory.hashCombine(this.total, ViewFactory.hashCombine(this.index, (hashCode + (probeEvent == null ? 0 : probeEvent.hashCode())) * 31, 31), 31);
        TransportCandidate transportCandidate = this.candidate;
        int hashCode2 = (this.results.hashCode() + ((hashCombine + (transportCandidate == null ? 0 : transportCandidate.hashCode())) * 31)) * 31;
        int hashCode3 = (Boolean.hashCode(this.finished) + hashCode2) * 31;
        ResultMarker resultMarker = this.outcome;
        if (resultMarker != null) {
            return hashCode3 + resultMarker.hashCode();
        }
        return hashCode3;
    }

    public final String toString() {
        return "Progress(stage=" + this.stage + ", phase=" + this.phase + ", index=" + this.index + ", total=" + this.total + ", candidate=" + this.candidate + ", results=" + this.results + ", finished=" + this.finished + ", outcome=" + this.outcome + ")";
    }
}

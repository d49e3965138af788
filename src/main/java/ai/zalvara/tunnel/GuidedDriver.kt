package ai.zalvara.tunnel

import android.util.Log
import kotlinx.coroutines.withTimeoutOrNull

/**
 * The guided test's engine. [searchBestRoute] probes the candidates one at a time within the
 * session's [Budget] (25 s per candidate), publishes the progress after every step through
 * [storeOutcome] and names the winner; [finish] publishes the final outcome.
 */
class GuidedDriver(
    private val session: TunnelSession,
    /** Prepares a candidate before it is probed. */
    private val warm: suspend (TransportCandidate) -> Unit,
    /** KB/s carried through the candidate, or null when nothing came through. */
    private val measureClient: suspend (TransportCandidate) -> Double?,
    /** The same over the bootstrap path, tried when [measureClient] gives nothing. */
    private val bootstrapMeasureClient: suspend (TransportCandidate) -> Double?,
    /** Whether generate_204 answers through the candidate; a candidate that fails it is not measured. */
    private val measureGoogleGstatic: suspend (TransportCandidate) -> Boolean,
    /** Whether the vantage check through the candidate sees another exit than the candidate's. */
    private val measureConfirmMismatchDirect: suspend (TransportCandidate) -> Boolean,
    /** Milliseconds since boot. */
    private val clock: () -> Long,
    /** Records one probe result (the race speed of the network). */
    private val protectCallback: (ProbeResult) -> Unit,
    /** The candidates the parameters offer now; a queued candidate no longer offered is skipped. */
    private val currentCandidates: () -> List<TransportCandidate>,
    /** Publishes the progress (service state and "guided.progress"). */
    private val storeOutcome: (SetupProgress) -> Unit,
    /** Logs one candidate's verdict word ("race" event). */
    private val tunnelCallbacks: (TransportCandidate, String) -> Unit,
    /** True once the test must stop (a cancel from Settings). */
    private val protectFailureGuard: () -> Boolean,
) {
    private var progress: SetupProgress? = null

    private fun publish(next: SetupProgress) {
        progress = next
        storeOutcome(next)
    }

    /**
     * Probes [candidates] in order (the [baseline] kept even when no longer offered) and returns
     * AdoptCandidate for the fastest carrier when that is not the baseline, else NoChange. A
     * [manualHost] locks the test to its region. A cancel or the budget's end stops the queue;
     * what was probed by then decides.
     */
    suspend fun searchBestRoute(
        candidates: List<TransportCandidate>,
        baseline: TransportCandidate?,
        stage: RouteType,
        endpointRegions: Map<String, String>,
        manualHost: String?,
        spotCheck: Boolean,
    ): ResultMarker {
        val startTime = clock()
        val lockedCountry = manualHost?.let { endpointRegions[it] }
        val offered = currentCandidates()
        val queue = candidates.distinct()
            .filter { (lockedCountry == null || endpointRegions[it.host] == lockedCountry) && (it == baseline || it in offered) }
            .take(session.budget.maxCandidates)
        publish(SetupProgress(stage, null, 0, queue.size, null, emptyList<ProbeResult>(), false, null))
        val results = ArrayList<ProbeResult>()
        for ((index, candidate) in queue.withIndex()) {
            if (protectFailureGuard() || (clock() - startTime) / 1000 >= session.budget.totalSeconds) break
            publish(SetupProgress.copy(progress!!, null, index, candidate, ArrayList(results), false, null, 194))
            results.add(probeCandidate(candidate, stage.label))
        }
        // Fastest first; the sort is stable, so on a tie the earlier candidate (the baseline) wins.
        val best = results.mapIndexedNotNull { i, r -> (r.verdict as? RateResult)?.let { RaceCandidate(r.candidate, it.rateKBps, i) } }
            .sortedWith(FieldComparator(7))
            .firstOrNull()
        val outcome = if (best != null && best.candidate != baseline) AdoptCandidate(best.candidate) else NoChange
        Log.i("TunnelService", "guided ${stage.label}${if (spotCheck) " spot-check" else ""}: ${results.size}/${queue.size} probed, $outcome")
        publish(SetupProgress.copy(progress!!, null, 0, null, ArrayList(results), false, outcome, 86))
        return outcome
    }

    /** Warms, measures and confirms one candidate; the verdict is logged and recorded. */
    suspend fun probeCandidate(candidate: TransportCandidate, tag: String): ProbeResult {
        warm(candidate)
        phase(ProbeEvent.MEASURE)
        val rate = withTimeoutOrNull(PER_CANDIDATE_MS) {
            if (measureGoogleGstatic(candidate)) measureClient(candidate) ?: bootstrapMeasureClient(candidate) else null
        }
        val verdict: TunnelMarker = if (rate == null) {
            DidNotCarry
        } else {
            phase(ProbeEvent.CONFIRM)
            if (withTimeoutOrNull(PER_CANDIDATE_MS) { measureConfirmMismatchDirect(candidate) } == true) WrongExit else RateResult(rate)
        }
        val result = ProbeResult(candidate, verdict)
        Log.i("TunnelService", "guided $tag: $result")
        tunnelCallbacks(candidate, if (verdict is RateResult) "ok" else if (verdict == DidNotCarry) "didNotCarry" else "wrongExit")
        protectCallback(result)
        return result
    }

    /** Publishes the test as finished with [outcome]. */
    fun finish(outcome: ResultMarker) {
        progress?.let { publish(SetupProgress.copy(it, null, 0, null, null, true, outcome, 61)) }
    }

    private fun phase(event: ProbeEvent) {
        progress?.let { publish(SetupProgress.copy(it, event, 0, null, null, false, null, 253)) }
    }

    private companion object {
        /** Each candidate gets 25 seconds (Budget). */
        const val PER_CANDIDATE_MS = 25_000L
    }
}

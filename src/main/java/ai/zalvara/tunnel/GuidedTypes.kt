package ai.zalvara.tunnel

import android.os.SystemClock

/**
 * The step a guided test is in, saved under "phase" of "guided.progress" by its [key]:
 * per candidate MEASURE (speed through it) then CONFIRM (is the exit ours), and at the end
 * SAVING (the winner is being applied) and LANDING (the test is settling back).
 */
enum class ProbeEvent(@JvmField val key: String) {
    MEASURE("measure"),
    CONFIRM("confirm"),
    SAVING("saving"),
    LANDING("landing"),
}

/** The service-side name of [ProbeEvent] (updateGuidedPhase). */
typealias GuidedPhase = ProbeEvent

/** The test ended without a switch. */
data object NoChange : ResultMarker

/** A probe's verdict on one candidate: [RateResult] (it carried, at that rate), [DidNotCarry] or [WrongExit]. */
interface TunnelMarker

/** Nothing came through the candidate. */
data object DidNotCarry : TunnelMarker

/** Traffic came through, but the vantage check saw another exit than the candidate's. */
data object WrongExit : TunnelMarker

/** One carried candidate ranked for adoption: by [score] (KB/s) first, then by [priority] (its queue position). */
class RaceCandidate(
    @JvmField val candidate: TransportCandidate,
    @JvmField val score: Double?,
    @JvmField val priority: Int,
)

/** The route the service ran when a guided test started ([candidate]) and the test's [budget]. */
class TunnelSession(
    @JvmField val candidate: TransportCandidate,
    @JvmField val budget: Budget,
)

/** Region of a host, for the saved progress (saveGuidedProgress's regionOf). */
typealias RouteReporter = (String) -> String?

/** Display number of a host, for the saved progress (saveGuidedProgress's numberOf). */
typealias RouteStore = (String) -> Int

/** The guided test's clock: milliseconds since boot (DeviceInfoSource kind 2). */
fun deviceInfoSource(): Long = SystemClock.elapsedRealtime()

package ai.zalvara.tunnel

import android.content.Context
import android.util.Log

/**
 * The guided-test body. Stage one searches the ROADS phase over [candidates]; stage two
 * spot-checks the EXITS phase for the endpoints that serve the stage-one winner. The
 * result is adopted and persisted, and a Settings cancel ("guided.cancel") ends the run
 * with no change at each checkpoint. Any failure restores the launch [session].
 * Whatever happens, the test state is cleared and the service is left marked running.
 */
internal suspend fun TunnelService.runGuidedTest(
    session: TunnelSession,
    config: Params,
    candidates: ArrayList<TransportCandidate>,
    rootEndpoint: Endpoint,
    reporter: RouteReporter,
    store: RouteStore,
) {
    try {
        val guidedDriver = GuidedDriver(
            session,
            { candidate -> candidateWarm(session, candidate) },
            this::measureClient,
            this::bootstrapMeasureClient,
            this::measureGoogleGstatic,
            this::measureConfirmMismatchDirect,
            ::deviceInfoSource,
            this::protectCallback,
            this::currentCandidates,
            { outcome -> storeOutcome(outcome, reporter, store) },
            this::tunnelCallbacks,
            this::protectFailureGuard,
        )
        // With duplicate hosts, the last endpoint's region wins.
        val endpointRegions = config.endpoints.map { it.host to it.region }.toMap()
        val manualHost = if (config.selectionMode == "manual") config.manualHost else null
        var outcome =
            guidedDriver.searchBestRoute(
                candidates, candidates.firstOrNull(), RouteType.ROADS, endpointRegions, manualHost, false,
            )
        // Settings may cancel the test between steps; a cancel ends the run with no change.
        if (lockedPrefs().getBoolean("guided.cancel", false)) {
            updateGuidedPhase(this, GuidedPhase.LANDING)
            guidedDriver.finish(NoChange)
            return
        }
        // Stage two: EXITS phase over the endpoints that serve the stage-one winner.
        val winner = (outcome as? AdoptCandidate)?.candidate ?: candidates.firstOrNull()
        // An endpoint qualifies by the winner's host, its transport, or any road using that
        // transport; distinct drops repeated hosts.
        val hosts =
            config.endpoints
                .filter { endpoint ->
                    endpoint.host == winner?.host ||
                        endpoint.transport == winner?.transport ||
                        endpoint.roads.any { it.transport == winner?.transport }
                }.map { it.host }
                .distinct()
        val plan = Params.plan(winner?.transport, hosts, rootEndpoint.host, session, candidates.size)
        Log.i(
            "TunnelService",
            "guided test: stage two \u2014 winner=${winner?.transport} hosts=${hosts.distinct().size} " +
                "plan=${plan.size} spent=${candidates.size}",
        )
        if (plan.isNotEmpty()) {
            // Keeps stage one's probed hosts so the final persist can merge them with stage two's.
            priorProbedHosts = probedHosts
            // The winner goes first and also serves as the baseline, so the spot-check compares
            // the plan against it.
            outcome = guidedDriver.searchBestRoute(
                (if (winner != null) listOf(winner) else emptyList()) + plan,
                winner, RouteType.EXITS, endpointRegions, manualHost, true,
            )
        } else {
            // Nothing to spot-check: record the stage-one outcome as the tested state.
            val state = policyState
            if (state != null) {
                val updated = SetupProgress.copy(state, null, 0, null, null, true, outcome, 61)
                policyState = updated
                saveGuidedProgress(this, updated, priorProbedHosts, reporter, store, warmPool)
            }
        }
        if (lockedPrefs().getBoolean("guided.cancel", false)) {
            updateGuidedPhase(this, GuidedPhase.LANDING)
            guidedDriver.finish(NoChange)
            return
        }
        updateGuidedPhase(this, GuidedPhase.SAVING)
        runCatching { Status.refreshSurfaces(this) }
        // Checked again after the refresh, so a cancel that arrives meanwhile still leaves the
        // config untouched.
        if (lockedPrefs().getBoolean("guided.cancel", false)) {
            updateGuidedPhase(this, GuidedPhase.LANDING)
            guidedDriver.finish(NoChange)
            return
        }
        val adopted = outcome as? AdoptCandidate
        // null means nothing was adopted; otherwise this holds applyTransport's result, with false
        // if it threw.
        val applied: Boolean? = if (adopted == null) {
            null
        } else {
            val currentHost = AccountStore.loadParams(this)?.endpoint()?.host
            // Reselects only when the host differs; a failing select is ignored and the transport
            // is still applied.
            if (adopted.candidate.host != currentHost) {
                runCatching { AccountStore.switchExitPrefer(this, adopted.candidate.host) }
            }
            // Only a profile that already has a chosen route records the new winner.
            val profileId = activeProfile
            if (profileId != null) {
                val selections = loadProfileSelections(this)
                if (selections.profiles[profileId]?.routes?.values?.any { it.state == RouteSource.CHOSEN } == true) {
                    saveProfileSelections(
                        this,
                        PathSelections.update(
                            selections, profileId, adopted.candidate.host, adopted.candidate.transport,
                            System.currentTimeMillis() / 1000,
                        ),
                    )
                }
            }
            runCatching {
                AccountStore.applyRoadChoice(this, adopted.candidate.transport, activeProfile)
            }.getOrDefault(false)
        }
        updateGuidedPhase(this, GuidedPhase.LANDING)
        // applyRoadChoice reports whether the stored route changed: false (unchanged, failed or threw)
        // gives the driver NoChange; a null (nothing adopted) or true hands it the raw outcome.
        guidedDriver.finish(if (applied == false) NoChange else outcome)
        recordEvent(
            if (outcome is AdoptCandidate) "prefer" else "verify_kept",
            (outcome as? AdoptCandidate)?.candidate?.transport, null, null,
        )
        Log.i("TunnelService", "guided test: $outcome")
        runCatching { persistProbedHosts(priorProbedHosts + probedHosts) }
        updateGuidedPhase(this, GuidedPhase.SAVING)
        runCatching { Status.refreshSurfaces(this) }
    } catch (e: Throwable) {
        Log.w("TunnelService", "guided test failed (${e.javaClass.simpleName}); restoring")
        runCatching { restore(null, session) }
    } finally {
        // This also runs after a cancel return or a failure, so test keys and testMode never
        // outlive the run.
        updateGuidedPhase(this, null)
        getSharedPreferences("tunnel", Context.MODE_PRIVATE)
            .edit().remove("test.holdUntil").remove("test.candidate").apply()
        testMode = false
        setRunning(this, true)
    }
}

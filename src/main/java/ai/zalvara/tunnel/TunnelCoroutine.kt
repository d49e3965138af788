/*
 * Runs the app's background coroutine jobs and a few control-plane helpers. `TunnelCoroutine` is a
 * suspend function object whose `switchingId` picks one of three bodies: a quiet rating upload, a
 * stop-then-restart of the tunnel driven from `MainActivity`, or a once-a-second speed watch loop
 * inside `TunnelService`. The watch loop reads and writes many `TunnelService` fields: the current
 * byte window, the sample history, check and refresh timestamps, and switch flags. From them it
 * decides when to launch probes, refreshes and route moves. The top-level functions handle rating,
 * pairing a pending link, applying a region preference and confirming account deletion, and each
 * hands its result back to the activity.
 */
package ai.zalvara.tunnel

import ai.zalvara.vseti.R
import android.app.AlertDialog
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.os.Build
import android.os.SystemClock
import android.util.Log
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Coroutine body with three variants selected by [switchingId]:
 * 0 runs a background call on the IO dispatcher, 1 restarts the tunnel from
 * [MainActivity] ("try another"), 2 is the speed watch loop of [TunnelService].
 */
class TunnelCoroutine private constructor(
    private val switchingId: Int,
    private val service: Any,
    private val text: String,
    private val number: Int,
) : suspend (CoroutineScope) -> Unit {

    /**
     * Sets `text` to empty and `number` to 0. `invoke` casts the wrapper to `MainActivity` when
     * `switchingId` is 1 and to `TunnelService` for any other id except 0, so the wrapper must
     * match the chosen branch or the cast throws.
     */
    constructor(wrapper: ContextWrapper, switchingId: Int) : this(switchingId, wrapper, "", 0)

    /**
     * Always selects branch 0. `other` is stored as `service` and later cast back to String, then
     * passed as the third argument of `rateQuietly`, with `number` as the rating and `text` as the
     * reason.
     */
    constructor(text: String, number: Int, other: String) : this(0, other, text, number)

    /**
     * Branches 0 and 1 run once and return. Any id other than 0 or 1 enters the watch loop, which
     * keeps going until the scope is cancelled.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        when (switchingId) {
            0 -> {
                // Moves the network call onto the IO dispatcher. `rateQuietly` swallows every
                // failure, so nothing reaches the caller.
                withContext(Dispatchers.IO) { rateQuietly(number, text, service as String) }
            }
            1 -> {
                val activity = service as MainActivity
                try {
                    // Runs the first of two `ResetAppCoroutine` steps (5 before the stop, 6 after
                    // the wait) on IO and discards its result. If it throws, the stop and the wait
                    // are skipped, and the finally block still restarts the tunnel.
                    withContext(Dispatchers.IO, ResetAppCoroutine(activity, null, 5) as suspend CoroutineScope.() -> Any?)
                    // Tags the stop with origin "again", the same origin the finally block later
                    // stores in `startOrigin`.
                    val intent = Intent(activity, TunnelService::class.java)
                        .setAction("ai.zalvara.tunnel.STOP")
                        .putExtra("stopOrigin", "again")
                    // From API 26 on, background service starts are restricted, so the stop goes
                    // through the foreground-start helper.
                    if (Build.VERSION.SDK_INT >= 26) {
                        NotificationHelper.startForegroundCompat(activity, intent)
                    } else {
                        activity.startService(intent)
                    }
                    // The UI shows the disconnecting state during the wait that follows.
                    activity.setConnectionState(ConnectionState.DISCONNECTING)
                    activity.refreshUi()
                    // Wait up to 8 s for the tunnel to go down.
                    var waited = 0
                    // Polls every 200 ms for at most 8000 ms, which is 40 polls. After that it
                    // continues whether or not the tunnel has stopped.
                    while (isTunnelRunning(activity) && waited < 8000) {
                        delay(200L)
                        waited += 200
                    }
                    // This fixed pause happens even when the polling loop ended early.
                    delay(600L)
                    withContext(Dispatchers.IO, ResetAppCoroutine(activity, null, 6) as suspend CoroutineScope.() -> Any?)
                } catch (e: Throwable) {
                    // Any failure in the stop sequence is only logged. The restart in the finally
                    // block still runs.
                    Log.w("vseti", "try another failed; starting again anyway", e)
                } finally {
                    // Runs after success or failure. It clears the stop request and stamps the
                    // start time with the monotonic clock before calling `startTunnel`.
                    activity.stopRequested = false
                    activity.startRequestedAt = SystemClock.elapsedRealtime()
                    activity.startOrigin = "again"
                    // A failing `startTunnel` is reported through `fail` instead of being thrown
                    // out of the coroutine.
                    runCatching { activity.startTunnel() }.exceptionOrNull()?.let {
                        activity.fail("start: $it")
                    }
                    activity.refreshUi()
                    // Starts the Wi-Fi advice check on the activity's UI scope, so it runs on its
                    // own after this coroutine ends.
                    activity.uiScope.launch { WifiAdviceCheck(1, activity).run(this) }
                }
            }
            else -> {
                // This flag only keeps the "watching" log line from repeating. It never resets,
                // even when watching pauses.
                var watching = false
                while (scope.isActive) {
                    delay(1000L)
                    // A tick does nothing unless the service is running and speed watch is
                    // enabled. The comparison with `== true` treats a null setting as off.
                    if (TunnelService.isRunning && speedWatchEnabled(service as TunnelService) == true) {
                        if (!watching) {
                            Log.i("TunnelService", "speed watch: watching")
                            watching = true
                        }
                        val svc = service as TunnelService
                        val now = SystemClock.elapsedRealtime()
                        // A zero `windowStartedAt` means no window is open. The first active tick
                        // opens one with the current byte count as the baseline.
                        if (svc.windowStartedAt == 0L) {
                            svc.windowStartedAt = now
                            svc.windowStartBytes = svc.totalBytes()
                        } else {
                            // When no policy is loaded, windows last 60 s. The window closes on
                            // the first tick at or past that length.
                            val windowSeconds = SpeedWatch.policy(svc)?.windowSeconds ?: 60.0
                            if (now - svc.windowStartedAt >= windowSeconds * 1000) {
                                val startBytes = svc.windowStartBytes
                                val bytes = svc.totalBytes()
                                // With no baseline, no sample is recorded, but the window is still
                                // restarted below.
                                if (startBytes != null) {
                                    val elapsed = (now - svc.windowStartedAt) / 1000.0
                                    val delta = bytes - startBytes.toDouble()
                                    // Only windows of at least a minute and 300 KiB give a rate.
                                    val kbps: Double? = if (elapsed >= 60.0 && delta >= 307200.0) {
                                        delta / 1024 / elapsed
                                    } else {
                                        null
                                    }
                                    val idle: Boolean
                                    // The sample deque holds the 8 most recent windows, with null
                                    // entries for idle windows. It is locked here and at every
                                    // other read shown, because probes and stats share it.
                                    synchronized(svc.windowSamples) {
                                        svc.windowSamples.addLast(kbps)
                                        while (svc.windowSamples.size > 8) {
                                            svc.windowSamples.removeFirst()
                                        }
                                        idle = kbps == null
                                    }
                                    svc.lastWindowIdle = idle
                                    // `transferred` is null when the byte counter went backwards,
                                    // and then no byte count is logged.
                                    val transferred: Int? = if (bytes < startBytes) null else (bytes - startBytes).toInt()
                                    if (kbps != null) {
                                        // Each rated window is logged with the host of the stored
                                        // parameter set's endpoint, or null when none is stored.
                                        val hopName = AccountStore.storedParams(svc)?.endpoint()?.host
                                        svc.logSpeedSample("window", kbps, hopName, transferred)
                                    }
                                    if (kbps != null) {
                                        // The per-network score changes only when the network is
                                        // known. The floor defaults to 64 KiB/s and the relative
                                        // fraction to 0.4, and the score is saved after every
                                        // update.
                                        val network = svc.networkId
                                        if (network != null) {
                                            svc.networkScore = RateHistory.updateRate(
                                                svc.networkScore,
                                                network,
                                                kbps,
                                                TunnelService.currentTime(),
                                                SpeedWatch.policy(svc)?.floorKbps ?: 64.0,
                                                SpeedWatch.policy(svc)?.relativeFraction ?: 0.4,
                                            )
                                            SpeedWatch.saveScore(svc, svc.networkScore)
                                        }
                                    }
                                    // Stats are published for every window that had a baseline,
                                    // even when it produced no rate.
                                    SpeedWatch.publishStats(svc)
                                }
                                // The next window starts at this tick with the current byte count,
                                // so windows follow each other with no gap.
                                svc.windowStartedAt = now
                                svc.windowStartBytes = bytes
                                val transport = SpeedWatch.transportName(svc)
                                val networkId = AppUtils.networkKey(svc)
                                // A change in transport name or network key starts over for the
                                // new network. Samples are cleared, `lastRefreshAt` goes to 0 so
                                // the refresh interval is measured from zero, and
                                // `speedCheckCount` goes to 0 so the next check is classed FIRST.
                                if (transport != svc.transport || networkId != svc.networkId) {
                                    svc.transport = transport
                                    svc.networkId = networkId
                                    SpeedWatch.clearSamples(svc)
                                    svc.lastRefreshAt = 0L
                                    svc.speedCheckCount = 0
                                    // On a known network, a hit is recorded against the stored
                                    // scores. With no network key, the stored scores are used
                                    // unchanged.
                                    svc.networkScore = networkId?.let { RateHistory.recordHit(SpeedWatch.storedScores(svc), it, TunnelService.currentTime()) } ?: SpeedWatch.storedScores(svc)
                                    SpeedWatch.saveScore(svc, svc.networkScore)
                                    SpeedWatch.publishStats(svc)
                                    SpeedWatch.notifyNetworkChanged(svc)
                                }
                                SpeedWatch.updateNotification(svc)
                            }
                            // Everything from here runs on every tick once a window is open, not
                            // only when a window closes.
                            val transport = svc.transport ?: "unknown"
                            val sinceCheck = (now - svc.lastSpeedCheckAt) / 1000.0
                            val checks = svc.speedCheckCount
                            val samples = synchronized(svc.windowSamples) {
                                svc.windowSamples.toList()
                            }
                            val slowWindows = SpeedWatch.countSlowWindows(samples, SpeedWatch.slowThreshold(svc))
                            val idle = svc.lastWindowIdle
                            val checkInterval = SpeedWatch.policy(svc)?.probeIntervalSeconds ?: 900.0
                            // The order decides the reason. Any check under 60 s after the last
                            // one gives NONE, even with slow windows. A first check beats
                            // everything else, and slow windows beat the cellular and idle rules.
                            // On cellular, or after an idle last window, no scheduled check
                            // happens. Otherwise a check is due every 900 s by default.
                            val reason = when {
                                sinceCheck < 60.0 -> SelectReason.NONE
                                checks == 0 -> SelectReason.FIRST
                                slowWindows >= 1 -> SelectReason.SLOW
                                transport == "cellular" -> SelectReason.NONE
                                idle -> SelectReason.NONE
                                sinceCheck >= checkInterval -> SelectReason.SCHEDULED
                                else -> SelectReason.NONE
                            }
                            // The running flag and the counters are set before the probe launches,
                            // so a later tick cannot start a second probe while this one is marked
                            // running.
                            if (!svc.speedCheckRunning && reason != SelectReason.NONE) {
                                svc.lastSpeedCheckAt = now
                                svc.speedCheckRunning = true
                                svc.speedCheckCount++
                                svc.scope.launch(block = SpeedProbe(svc, reason, null, 2) as suspend CoroutineScope.() -> Unit)
                            }
                            // A refresh task starts at most once every 900000 ms (15 min) and only
                            // while no refresh is marked running.
                            if (!svc.refreshRunning && now - svc.lastRefreshAt >= 900000L) {
                                svc.lastRefreshAt = now
                                svc.refreshRunning = true
                                svc.scope.launch(block = ServiceTask(svc, 0))
                            }
                            val mode = SpeedWatch.switchMode(svc)
                            // With switching off, nothing below runs. Auto mode can start a
                            // better-route search, and any other mode falls through to the
                            // slow-step branch.
                            if (mode != SwitchModeOff) {
                                val route = AccountStore.storedParams(svc)
                                val key = LineConfig.networkTypeOf(svc.networkId)
                                // A probe starts only in auto mode with no pending or running
                                // switch. Any other mode falls through to the slow-step policy
                                // when this tick's check is for a slow window and no switch is in
                                // progress.
                                if (LineConfig.isBetterSearch(route, key) && mode == SwitchModeAuto &&
                                    !svc.switchProbeStarted && svc.pendingSwitches.isEmpty() && !svc.switchInProgress
                                ) {
                                    // Both flags are set before `ServiceTask(svc, 1)` launches,
                                    // which blocks a second search and the slow branch on later
                                    // ticks.
                                    svc.switchProbeStarted = true
                                    svc.switchInProgress = true
                                    svc.scope.launch(block = ServiceTask(svc, 1))
                                } else if (reason == SelectReason.SLOW && !svc.switchInProgress) {
                                    // Marks the slow trigger and stores its wall-clock time in the
                                    // debug preferences.
                                    svc.slowTriggered = true
                                    svc.lockedPrefs().edit().putLong("debug.speedTriggerAt", System.currentTimeMillis())
                                        .apply()
                                    val windowList = synchronized(svc.windowSamples) {
                                        svc.windowSamples.toList()
                                    }
                                    val probeList = synchronized(svc.probeHistory) {
                                        svc.probeHistory.toList()
                                    }
                                    // `worst` is the higher of the slow-window and slow-probe
                                    // counts, and it is passed to `planMove`.
                                    val worst = maxOf(
                                        SpeedWatch.countSlowWindows(windowList, SpeedWatch.slowThreshold(svc)),
                                        SpeedWatch.countSlowProbes(probeList, SpeedWatch.slowThreshold(svc)),
                                    )
                                    // Writes a time-stamped debug line with both slow counts. The
                                    // "/3" and "/2" are fixed text.
                                    svc.lockedPrefs().edit()
                                        .putString(
                                            "debug.speedAction",
                                            SimpleDateFormat("HH:mm:ss", Locale.US).format(Date()) +
                                                " fired: slow (w " + SpeedWatch.countSlowWindows(windowList, SpeedWatch.slowThreshold(svc)) +
                                                "/3 p " + SpeedWatch.countSlowProbes(probeList, SpeedWatch.slowThreshold(svc)) + "/2)",
                                        ).apply()
                                    // Takes the newest non-null window rate, falls back to the
                                    // newest probe rate, and is null when neither list has one.
                                    val lastKbps = windowList.filterNotNull().lastOrNull()
                                        ?: probeList.filterNotNull().lastOrNull()
                                    val stamp = TunnelService.currentTime()
                                    val trigger = LinkEvent.SLOW
                                    // Passes the SLOW action list, the saved ladder state, the
                                    // current time and the reset period. The first element of the
                                    // result is the step name, and the second is saved as the new
                                    // ladder state for SLOW.
                                    val decision = nextLadderStep(
                                        LineConfig.actionsFor(route, key, trigger) as List<String>,
                                        ladderStep(svc, trigger),
                                        stamp,
                                        LineConfig.getLadderResetSeconds(route, key),
                                    )
                                    val step = decision.first
                                    saveLadderStep(svc, trigger, decision.second)
                                    // "road-pass-then-move" is planned and logged as
                                    // "next-road-same-exit". The label still uses the raw step.
                                    val action = if (step == "road-pass-then-move") "next-road-same-exit" else step
                                    // "hold" and "stop" never move. No plan is built for them, or
                                    // when no parameter set is stored.
                                    val moves = action != "hold" && action != "stop"
                                    val plan = if (moves && route != null) {
                                        SpeedWatch.planMove(svc, route, key, action, worst)
                                    } else {
                                        null
                                    }
                                    val label = reasonStep("slow", step)
                                    // A blocked plan adds ":" plus its block reason to the logged
                                    // label. Otherwise nothing is added.
                                    val suffix = plan?.block?.let { ":" + it.reason } ?: ""
                                    svc.logEvent("try_another", ViewFactory.concatStrings(label, suffix), lastKbps, null)
                                    // The outcomes are checked in order. A non-moving step is
                                    // held. `autoMove` explicitly false is held, while null counts
                                    // as allowed. Unhealthy first-hop loss is held. An unblocked
                                    // plan moves. Anything else is held with the block reason, or
                                    // "no parameter set" when there is no plan.
                                    if (!moves) {
                                        noteSwitch(svc, "slow \u2192 held: policy onSlow " + step)
                                    } else if (SpeedWatch.policy(svc)?.autoMove == false) {
                                        noteSwitch(svc, "slow \u2192 held: policy autoMove off")
                                    } else {
                                        val policy = SpeedWatch.policy(svc)
                                        // Without a policy, loss withholding is on with a 20 %
                                        // threshold.
                                        if (!firstHopHealthy(
                                                svc.hopMonitor,
                                                System.currentTimeMillis(),
                                                hopLossWindow(svc),
                                                policy?.lossWithhold ?: true,
                                                policy?.lossWithholdPct?.toInt() ?: 20,
                                            )
                                        ) {
                                            noteSwitch(svc, "slow \u2192 held: first-hop loss")
                                        } else if (plan != null && plan.block == null) {
                                            val target = plan.target
                                            val kbpsValue = lastKbps ?: 0.0
                                            val jumpAt = TunnelService.currentTime()
                                            val current = currentRoadExit(svc)
                                            val network = svc.networkId
                                            // The jump time is always saved. The pipe-joined
                                            // record of current road and host, target road and
                                            // host, rate, time and network is written only when
                                            // current, target and network are all known.
                                            svc.lockedPrefs().edit().putLong("slow.jumpAt", jumpAt).apply()
                                            if (current != null && target != null && network != null) {
                                                svc.lockedPrefs().edit().putString(
                                                    "slow.jump",
                                                    listOf(
                                                        current.road,
                                                        current.host,
                                                        target.road,
                                                        target.host,
                                                        kbpsValue.toString(),
                                                        jumpAt.toString(),
                                                        network,
                                                    ).joinToString("|"),
                                                ).apply()
                                            }
                                            val arrow = if (target != null) " \u2192 " + target.road + " " + target.host else ""
                                            noteSwitch(svc, "slow \u2192 " + action + arrow)
                                            // `markJump` runs for every move except "same-pair".
                                            if (action != "same-pair") {
                                                markJump(svc, jumpAt, null)
                                            }
                                            // With no target, the current road and exit are saved
                                            // as the ladder target.
                                            saveLadderTarget(svc, target ?: current)
                                            // The move runs under the MOVING phase, with the
                                            // target and the current position handed to
                                            // `AutoSwitchTask`.
                                            svc.runPhase(ServicePhase.MOVING, AutoSwitchTask(target, current, svc, null) as suspend () -> Unit)
                                        } else {
                                            noteSwitch(svc, "slow \u2192 held: " + (plan?.block?.reason ?: "no parameter set"))
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Builds a new client on each call, using the base URL with every trailing slash removed.
 * `runCatching` drops both the result and any exception, so the caller never learns whether the
 * rating was sent.
 */
internal fun rateQuietly(rating: Int, reason: String, text: String) {
    runCatching {
        ControlPlaneClient(
            BuildConfig.CONTROL_PLANE_BASE_URL.trimEnd('/'),
            Base64Utils.presentCodec.decode(BuildConfig.CONTROL_PLANE_PUBLIC_KEY),
            null, null, null, null, 60,
        ).rate(rating, reason, text)
    }
}

internal suspend fun revealPendingLink(activity: MainActivity, link: Intent?, unlockCode: String) {
    // Stops when no account id comes back. The activity is checked again afterwards, because it
    // may have finished during the IO call.
    val accountId = withContext(Dispatchers.IO) { FetchAccountId(activity, null, 9).invoke() } ?: return
    if (activity.isFinishing || activity.isDestroyed) return
    // Clears the link's data before showing the pairing confirmation.
    link?.data = null
    AppUtils.confirmPairTv(activity, accountId, unlockCode)
}

internal suspend fun provisionRegionPreference(
    activity: MainActivity, hostname: String, preferredCodes: String
) {
    val handler = ControlPlaneClient(
        BuildConfig.CONTROL_PLANE_BASE_URL.trimEnd('/'),
        Base64Utils.presentCodec.decode(BuildConfig.CONTROL_PLANE_PUBLIC_KEY),
        null, null, null, null, 60,
    )
    // The request is a `PreferenceRequest` used as a function of client and token.
    val body = PreferenceRequest(0, hostname, preferredCodes) as (ControlPlaneClient, String) -> Any
    // The account generation is captured before the network call. If it has changed by the time
    // the reply arrives, the reply is discarded.
    val capturedEpoch = AccountStore.accountGeneration.get()
    val prefs = DeviceKeys.identityPrefs(activity)
    val installToken = prefs.getString("install-token", null)
    // Without an install token, no request is sent, and the preference still finishes on the main
    // thread.
    if (installToken != null) {
        val identity = DeviceKeys.identity(activity)
        val profileBefore = AccountStore.profileFingerprint(
            activity, AccountStore.loadParams(activity), AccountStore.loadCatalogue(activity)
        )
        try {
            val response =
                AccountStore.askPreferringNetwork(activity, "region pref", handler, installToken, body)
            val fresh = AppUtils.parseConfig(response, AccountStore.nowSeconds())
            val provisionedKey = fresh.fingerprint
            // A blank fingerprint is accepted. A different one throws, which lands in the general
            // catch and is reported as a failure.
            if (!provisionedKey.isBlank() && provisionedKey != identity.fingerprint) {
                throw IllegalArgumentException(
                    "the control plane provisioned a different key than this device holds"
                )
            }
            if (AccountStore.accountGeneration.get() != capturedEpoch) {
                Log.w(
                    "Provisioning",
                    "discarding a switched parameter set that arrived after the account was deleted"
                )
            } else {
                // Parameters and the optional catalogue are written in one synchronous commit, and
                // `persistParams` then runs on the same fresh set.
                val editor = prefs.edit().putString("params", fresh.toJson())
                AccountStore.catalogueFromActivation(response, installToken, handler)
                    ?.let { editor.putString("catalogue", it.toJson()) }
                editor.commit()
                AccountStore.persistParams(activity, fresh)
                Log.i(
                    "Provisioning",
                    "region pref: endpoint=${fresh.endpoint().host}:${fresh.endpoint().port} transport=${fresh.endpoint().transport}"
                )
                // Compares the profile fingerprint taken before the request with the fresh set,
                // and passes both to `restartIfProfileChanged`.
                AccountStore.restartIfProfileChanged(activity, profileBefore, fresh)
                noteSwitch(
                    activity, "region pref → ${fresh.endpoint().host}:${fresh.endpoint().port} ${fresh.endpoint().transport}"
                )
                AccountStore.profileFingerprint(
                    activity, fresh, AccountStore.loadCatalogue(activity)
                ) == profileBefore
            }
        } catch (e: CodedException) {
            // A refusal that carries a code records only that code.
            noteSwitch(activity, "region pref refused: ${e.code}")
        } catch (e: Throwable) {
            Log.w("Provisioning", "region pref failed; starting normally", e)
            // The note uses the message cut to 72 characters. A null or blank message falls back
            // to the exception's class name.
            noteSwitch(
                activity, "region pref failed: ${e.message?.takeIf(CharSequence::isNotBlank)?.take(72) ?: e::class.java.simpleName}"
            )
        }
    }
    // Finishes on the main thread whether the request succeeded, failed or was skipped.
    withContext(Dispatchers.Main) { finishRegionPreference(activity) }
}

internal suspend fun confirmAccountDeletion(
    activity: MainActivity, confirmDialog: AlertDialog
) {
    // The dialog is dismissed in the finally block even if the request throws, and the exception
    // still propagates. A failing dismiss is ignored.
    val chat = try {
        withContext(Dispatchers.IO) { deleteAccountRequest(activity) }
    } finally {
        runCatching { confirmDialog.dismiss() }
    }
    // The screen may have gone while the request ran.
    if (!activity.isActive()) return
    // A null result shows the "not yet" message. Otherwise the pair's two parts open the support
    // chat.
    if (chat == null) {
        activity.showMessageRes(R.string.account_not_yet)
    } else {
        ThemeUtils.showSupportChat(activity, chat.first, chat.second)
    }
}

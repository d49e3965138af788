/*
 * Runs one of three coroutine jobs for a TunnelService, chosen by kind, with invoke building a
 * fresh copy through create and then running invokeSuspend on it. Kind 0 loads account parameters
 * from a Context and returns either the value or a wrapped failure. Kind 2 measures throughput to
 * the stored vantage, keeps a short shared history in service.probeHistory, reports the result,
 * may force a reconnect after repeated misses, and updates network and path scores. After the
 * first answered probe, kind 2 may launch a kind 1 job, which probes candidate vantages and then
 * decides whether to switch. Access to probeHistory is always synchronized on the deque itself.
 */
package ai.zalvara.tunnel;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import kotlin.collections.ArrayDeque;
import kotlin.collections.CollectionsKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;
import kotlin.Pair;
import kotlin.Unit;
import kotlin.ResultKt;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineStart;
import kotlin.jvm.internal.Intrinsics;

/**
 * Coroutine body shared by three tasks, selected by {@code kind}:
 * 0 loads the tunnel store, 1 re-checks the vantages after a first probe,
 * 2 runs a speed probe against the current vantage.
 */
public final class SpeedProbe extends SuspendLambda implements Function2<Object, Object, Object> {
    /**
     * Selects the job: 0, 1, or any other value, which falls to the speed-probe branch.
     */
    public final int kind;
    /**
     * Holds the TunnelService for kinds 1 and 2; for kind 0, create stores the coroutine scope
     * here instead.
     */
    public Object target;
    /**
     * Holds the Context for kind 0, the measured speed as a Double for kind 1, and a SelectReason
     * for kind 2; create and invokeSuspend cast it according to kind.
     */
    public final Object argument;

    /**
     * Used for kinds 1 and 2; the arity 2 passed to super matches Function2, and kind 0 uses the
     * Context constructor at the end of the class.
     */
    public SpeedProbe(TunnelService service, Object argument, Continuation continuation, int kind) {
        super(2, continuation);
        this.kind = kind;
        this.target = service;
        this.argument = argument;
    }

    /**
     * Each call runs on a new instance from create, so this one acts only as a template. Kind 0
     * returns whatever invokeSuspend produced, while kinds 1 and 2 discard that result and return
     * Unit.
     */
    @Override
    public final Object invoke(Object obj, Object obj2) {
        int kind = this.kind;
        CoroutineScope coroutineScope = (CoroutineScope) obj;
        Continuation continuation = (Continuation) obj2;
        switch (kind) {
            case 0:
                // The returned value is either the loaded parameters or a Result failure from the
                // catch below.
                return ((SpeedProbe) create(coroutineScope, continuation)).invokeSuspend(Unit.INSTANCE);
            case 1:
                {
                    SpeedProbe speedProbe = (SpeedProbe) create(coroutineScope, continuation);
                    Unit unit = Unit.INSTANCE;
                    // Any suspension marker or result from the body is ignored; the caller always
                    // receives Unit.
                    speedProbe.invokeSuspend(unit);
                    return unit;
                }
            default:
                {
                    SpeedProbe speedProbe = (SpeedProbe) create(coroutineScope, continuation);
                    Unit unit = Unit.INSTANCE;
                    speedProbe.invokeSuspend(unit);
                    return unit;
                }
        }
    }

    /**
     * Copies kind and argument into a new instance bound to the given continuation. A mismatched
     * argument type fails here with a ClassCastException.
     */
    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        switch (kind) {
            case 0:
                {
                    SpeedProbe speedProbe = new SpeedProbe((Context) argument, continuation);
                    // The scope goes into target, because the kind 0 constructor leaves target
                    // null.
                    speedProbe.target = obj;
                    return speedProbe;
                }
            case 1:
                return new SpeedProbe((TunnelService) target, (Double) argument, continuation, 1);
            default:
                return new SpeedProbe((TunnelService) target, (SelectReason) argument, continuation, 2);
        }
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        switch (this.kind) {
            case 0:
                {
                    // Rethrows if the coroutine was resumed with a failure value.
                    ResultKt.throwOnFailure(obj);
                    Context context = (Context) this.argument;
                    Object loaded;
                    // A load failure is returned as a Result.Failure rather than thrown, so the
                    // caller gets either the loaded value or the failure.
                    try {
                        loaded = AccountStore.loadParams(context);
                    } catch (Throwable failure) {
                        loaded = ResultKt.createFailure(failure);
                    }
                    return loaded;
                }
            case 1:
                {
                    Double speed = (Double) this.argument;
                    TunnelService service = (TunnelService) target;
                    ResultKt.throwOnFailure(obj);
                    try {
                        // The finally clause makes maybeSwitchOnSpeed run with the first-probe
                        // speed even when probeCandidates throws; the exception still propagates
                        // afterwards.
                        TunnelUtilsKt.probeCandidates(service);
                    } finally {
                        TunnelUtilsKt.maybeSwitchOnSpeed(service, speed);
                    }
                    return Unit.INSTANCE;
                }
            default:
                {
                    ResultKt.throwOnFailure(obj);
                    TunnelService service = (TunnelService) target;
                    SelectReason reason = (SelectReason) this.argument;
                    // Throws a NullPointerException at once if the service is null.
                    Intrinsics.checkNotNullParameter(service, "<this>");
                    // Every exit from this block, including the silent returns when there are no
                    // stored params or no vantage, passes through the finally clause that clears
                    // speedCheckRunning.
                    try {
                        Params params = AccountStore.storedParams(service);
                        if (params != null) {
                            Params.Vantage vantage = params.vantage;
                            if (vantage != null) {
                                String address = vantage.address;
                                int port = vantage.port;
                                SpeedPolicy settings = SpeedWatch.INSTANCE.policy(service);
                                // The path-memory byte count starts at 131072 and is re-read from
                                // the policy later, so the two byte counts differ if the policy
                                // changes between reads.
                                int pathProbeBytes = 131072;
                                int probeBytes;
                                Integer configuredBytes;
                                if (settings != null && (configuredBytes = settings.probeBytes) != null) {
                                    probeBytes = configuredBytes;
                                } else {
                                    probeBytes = 131072;
                                }
                                // Returns null when the vantage did not answer; otherwise the
                                // first element is the speed and the second an Integer that is
                                // passed to reportEvent.
                                Pair measurement = NetProbes.measureThroughput(port, probeBytes, address);
                                Double speed;
                                if (measurement != null) {
                                    speed = (Double) measurement.getFirst();
                                } else {
                                    speed = null;
                                }
                                // Keep only the last five probe results.
                                synchronized (service.probeHistory) {
                                    // A null is appended for an unanswered probe, so misses stay
                                    // visible in the history.
                                    service.probeHistory.addLast(speed);
                                    while (true) {
                                        ArrayDeque history = service.probeHistory;
                                        // The loop drops the oldest entries until at most four
                                        // remain; for example, a fifth add raises the size to 5,
                                        // one removeFirst brings it back to 4, and the loop stops.
                                        if (history.size() <= 4) {
                                            break;
                                        }
                                        history.removeFirst();
                                    }
                                }
                                // The status is refreshed only after the history holds the new
                                // result.
                                service.refreshStatus();
                                // The params are read again rather than reused, so the reported
                                // host reflects the store as it is now.
                                Params currentParams = AccountStore.storedParams(service);
                                String accountName;
                                Endpoint account;
                                if (currentParams != null && (account = currentParams.primaryEndpoint()) != null) {
                                    accountName = account.host;
                                } else {
                                    accountName = null;
                                }
                                TunnelService.reportEvent(service, "probe", speed, accountName, measurement != null ? (Integer) measurement.getSecond() : null, null);
                                // Count the most recent probes in a row that got no answer.
                                int misses;
                                synchronized (service.probeHistory) {
                                    // The history is copied under the lock and walked newest
                                    // first, and the loop stops at the first answered probe. For
                                    // example, [80.0, null, null] gives misses = 2, while [null,
                                    // null, 80.0] gives 0.
                                    Iterator iterator = CollectionsKt.reversed(CollectionsKt.toList(service.probeHistory)).iterator();
                                    misses = 0;
                                    while (iterator.hasNext() && (Double) iterator.next() == null) {
                                        misses++;
                                    }
                                }
                                // A reconnect needs two or more trailing misses, stall recovery
                                // set explicitly to TRUE (a null setting counts as off), and no
                                // reconnect already pending. The history is cleared first, so the
                                // next stall count starts from zero.
                                if (misses >= 2 && Intrinsics.areEqual(TunnelUtilsKt.isStallRecoveryEnabled(service), Boolean.TRUE) && TunnelUtilsKt.pendingReconnect(service) == null) {
                                    synchronized (service.probeHistory) {
                                        service.probeHistory.clear();
                                    }
                                    service.reconnect("stall");
                                }
                                if (speed != null) {
                                    SharedPreferences sharedPreferences = service.getSharedPreferences("tunnel", Context.MODE_PRIVATE);
                                    Intrinsics.checkNotNullExpressionValue(sharedPreferences, "getSharedPreferences(...)");
                                    // The preference is written only when the streak is non-zero,
                                    // which avoids an edit on every successful probe.
                                    if (sharedPreferences.getInt("wifi.withheldStreak", 0) != 0) {
                                        sharedPreferences.edit().putInt("wifi.withheldStreak", 0).apply();
                                    }
                                }
                                if (speed != null) {
                                    // Scores are keyed by network, so without a networkId no score
                                    // or path memory is updated.
                                    String networkKey = service.networkId;
                                    if (networkKey != null) {
                                        Store memory = service.networkScore;
                                        double kbps = speed;
                                        long now = TunnelService.currentTime();
                                        SpeedPolicy floorSettings = SpeedWatch.INSTANCE.policy(service);
                                        double floorKbps;
                                        Double configuredFloor;
                                        if (floorSettings != null && (configuredFloor = floorSettings.floorKbps) != null) {
                                            floorKbps = configuredFloor;
                                        } else {
                                            // The floor defaults to 64.0 and the smoothing to 0.4
                                            // when the policy or its field is missing.
                                            floorKbps = 64.0;
                                        }
                                        SpeedPolicy smoothingSettings = SpeedWatch.INSTANCE.policy(service);
                                        double smoothing;
                                        Double configuredSmoothing;
                                        if (smoothingSettings != null && (configuredSmoothing = smoothingSettings.relativeFraction) != null) {
                                            smoothing = configuredSmoothing;
                                        } else {
                                            smoothing = 0.4;
                                        }
                                        // The updated store is assigned to service.networkScore
                                        // before saving, so the in-memory and persisted scores
                                        // stay the same.
                                        SpeedWatch.INSTANCE.saveScore(service, service.networkScore = RateHistory.updateRate(memory, networkKey, kbps, now, floorKbps, smoothing));
                                        SharedPreferences sharedPreferences = service.getSharedPreferences("tunnel", Context.MODE_PRIVATE);
                                        Intrinsics.checkNotNullExpressionValue(sharedPreferences, "getSharedPreferences(...)");
                                        // Path memory is updated only when a path host has been
                                        // stored.
                                        String pathHost = sharedPreferences.getString("path.host", null);
                                        if (pathHost != null) {
                                            NetStore pathStats = LaunchRegistry.loadPathMemory(service);
                                            SharedPreferences transportPreferences = service.getSharedPreferences("tunnel", Context.MODE_PRIVATE);
                                            Intrinsics.checkNotNullExpressionValue(transportPreferences, "getSharedPreferences(...)");
                                            String storedTransport = transportPreferences.getString("path.transport", null);
                                            // A missing transport preference is recorded as "ssh".
                                            String transport = storedTransport == null ? "ssh" : storedTransport;
                                            SpeedPolicy byteSettings = SpeedWatch.INSTANCE.policy(service);
                                            if (byteSettings != null) {
                                                Integer bytes = byteSettings.probeBytes;
                                                if (bytes != null) {
                                                    pathProbeBytes = bytes;
                                                }
                                            }
                                            // The measurement timestamp is given in whole seconds
                                            // since the epoch.
                                            LaunchRegistry.savePathMemory(service,
                                                    RouteTable.recordMeasure(pathStats, networkKey, pathHost, transport, speed, pathProbeBytes, System.currentTimeMillis() / 1000));
                                        }
                                    }
                                }
                                TunnelUtilsKt.logVantages(service);
                                TunnelUtilsKt.logOutsideProbe(service);
                                SelectReason first = SelectReason.FIRST;
                                // Only an answered probe with reason FIRST is recorded as the
                                // first probe.
                                if (reason == first && speed != null) {
                                    TunnelUtilsKt.recordFirstProbe(service, speed);
                                }
                                TunnelUtilsKt.logSpeedDebug(service);
                                // After the first answered probe, check once whether another vantage should be tried.
                                if (reason == first && speed != null && !service.switchInProgress) {
                                    if (LineConfig.isBetterSearch(AccountStore.loadParams(service), LineConfig.networkTypeOf(service.networkId)) && !service.switchAttempted) {
                                        String networkKey = service.networkId;
                                        if (networkKey != null && !TunnelUtilsKt.hasRecentSwitch(service, networkKey)) {
                                            service.switchInProgress = true;
                                            service.switchAttempted = true;
                                            BuildersKt.launch(service.scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new SpeedProbe(service, speed, null, 1));
                                        }
                                    }
                                }
                                String reasonName = reason.name();
                                Locale locale = Locale.US;
                                Intrinsics.checkNotNullExpressionValue(locale, "US");
                                // Locale.US keeps the lowercased reason name independent of the
                                // device language.
                                String lowerCase = reasonName.toLowerCase(locale);
                                Intrinsics.checkNotNullExpressionValue(lowerCase, "toLowerCase(...)");
                                // The speed is rounded to a whole number; for example, 1234.6 is
                                // logged as "1235 KB/s".
                                Log.d("TunnelService",
                                        "speed probe (" + lowerCase + "): " + (speed != null
                                        ? String.format(locale, "%.0f KB/s",
                                        Arrays.copyOf(new Object[]{Double.valueOf(speed.doubleValue())}, 1)) : "no answer"));
                            }
                        }
                    } finally {
                        // Clearing the flag here lets the next speed check start, whether this one
                        // finished, returned early, or threw.
                        service.speedCheckRunning = false;
                    }
                    return Unit.INSTANCE;
                }
        }
    }

    /**
     * Builds the kind 0 template; target stays null until create fills it with the scope.
     */
    public SpeedProbe(Context context, Continuation continuation) {
        super(2, continuation);
        kind = 0;
        argument = context;
    }
}

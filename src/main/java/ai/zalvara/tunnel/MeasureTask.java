/*
 * Runs one of several suspend bodies against a single TunnelService. invoke builds a fresh task
 * with the same service and label, bound to the caller's continuation, and runs it at once through
 * invokeSuspend. The bodies share state through the service: the stored params read via
 * AccountStore, its "tunnel" SharedPreferences, and the windowBytes field that the throughput body
 * writes. A body returns either Unit, a Double rate, the vantage's answer, or a stored string.
 */
package ai.zalvara.tunnel;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import kotlin.Pair;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function1;

/** Coroutine bodies run for [service], picked by [label]: 0–2 switch the service to auto mode, 3 measures the
 *  throughput to the vantage, 4 fetches the vantage's answer, 5 and 6 read the stored path settings. */
public final class MeasureTask extends SuspendLambda implements Function1<Object, Object> {
    /**
     * Used both as the target of setMode/windowBytes and as the Context that AccountStore and
     * SharedPreferences read from.
     */
    public final TunnelService service;
    /**
     * Selects the branch in both invoke and invokeSuspend, so a task built by invoke always runs
     * the same body as its creator.
     */
    public final int label;

    public MeasureTask(final TunnelService service, final Continuation completion, final int label) {
        // Arity one: the single argument the lambda accepts is the completion continuation passed
        // to invoke.
        super(1, completion);
        this.label = label;
        this.service = service;
    }

    @Override
    public final Object invoke(Object arg) {
        // Each call builds a new task around this continuation, so repeated invocations never
        // share per-run state.
        Continuation completion = (Continuation) arg;
        switch (this.label) {
            // Labels 0 to 2 run the body for its side effect and return Unit whatever
            // invokeSuspend yields.
            case 0 -> {
                MeasureTask task = new MeasureTask(this.service, completion, 0);
                Unit unit = Unit.INSTANCE;
                task.invokeSuspend(unit);
                return unit;
            }
            case 1 -> {
                MeasureTask task = new MeasureTask(this.service, completion, 1);
                Unit unit = Unit.INSTANCE;
                task.invokeSuspend(unit);
                return unit;
            }
            case 2 -> {
                MeasureTask task = new MeasureTask(this.service, completion, 2);
                Unit unit = Unit.INSTANCE;
                task.invokeSuspend(unit);
                return unit;
            }
            // Labels 3 to 6 hand back invokeSuspend's result, which may be null.
            case 3 -> {
                return (new MeasureTask(this.service, completion, 3)).invokeSuspend(Unit.INSTANCE);
            }
            case 4 -> {
                return (new MeasureTask(this.service, completion, 4)).invokeSuspend(Unit.INSTANCE);
            }
            case 5 -> {
                return (new MeasureTask(this.service, completion, 5)).invokeSuspend(Unit.INSTANCE);
            }
            // Any label outside 0 to 5 runs the path.host body.
            default -> {
                return (new MeasureTask(this.service, completion, 6)).invokeSuspend(Unit.INSTANCE);
            }
        }
    }

    @Override
    public final Object invokeSuspend(Object $result) {
        switch (this.label) {
            case 0 -> {
                // Rethrows when $result wraps a failure; the Unit passed from invoke lets the body
                // proceed.
                ResultKt.throwOnFailure($result);
                this.service.setMode("auto");
                return Unit.INSTANCE;
            }
            case 1 -> {
                ResultKt.throwOnFailure($result);
                this.service.setMode("auto");
                return Unit.INSTANCE;
            }
            case 2 -> {
                ResultKt.throwOnFailure($result);
                this.service.setMode("auto");
                return Unit.INSTANCE;
            }
            case 3 -> {
                ResultKt.throwOnFailure($result);
                AtomicInteger generation = AccountStore.accountGeneration;
                Params info = AccountStore.loadParams(this.service);
                Params.Vantage vantage = info != null ? info.vantage : null;
                Object measured = null;
                // Without stored params or a vantage, the body returns null and leaves windowBytes
                // untouched.
                if (vantage != null) {
                    TunnelService service = this.service;
                    Params current = AccountStore.loadParams(service);
                    SpeedPolicy policy = current != null ? current.speedPolicy : null;
                    Integer ceiling;
                    int cap;
                    // A policy that omits the ceiling falls back to the default byte cap.
                    if (policy != null && (ceiling = policy.raceCeilingBytes) != null) {
                        cap = ceiling;
                    } else {
                        cap = 8388608;
                    }
                    Double windowSeconds;
                    double seconds;
                    if (policy != null && (windowSeconds = policy.raceWindowSeconds) != null) {
                        seconds = windowSeconds;
                    } else {
                        seconds = 6.0;
                    }
                    // For example, the default 6.0 seconds gives 6000 ms; a fractional millisecond
                    // part is truncated.
                    int timeoutMs = (int) (seconds * 1000);
                    String address = vantage.address;
                    int port = vantage.port;
                    Pair sample;
                    // A non-positive cap or timeout skips the probe. The sample is then null,
                    // which also clears windowBytes below.
                    if (cap > 0 && timeoutMs > 0) {
                        byte[] req = ("GET /v1/measure?bytes=" + cap + " HTTP/1.1\r\n" +
                                "Host: measure\r\n" +
                                "Connection: close\r\n" +
                                "\r\n").getBytes(StandardCharsets.UTF_8);
                        // The clock starts before the call, so the elapsed time covers the connect
                        // and the request as well as the transfer.
                        long t0 = System.nanoTime();
                        try {
                            Integer received = NetProbes.measureWindow(address, port, req, cap, timeoutMs);
                            double ms;
                            // A sample needs at least 65536 bytes received and a positive elapsed
                            // time. For example, 1048576 bytes in 2000 ms gives 1024 KiB over 2 s,
                            // that is 512.0 KiB/s.
                            if (received != null && received >= 65536
                                    && !((ms = (System.nanoTime() - t0) / 1.0E6) <= 0.0)) {
                                // throughput in KiB per second
                                sample = new Pair(received / 1024.0 / (ms / 1000.0), received);
                            } else {
                                sample = null;
                            }
                        } catch (Throwable e) {
                            // Any Throwable, errors included, is logged by class name only and
                            // counts as no sample.
                            Log.d("Measure", "window: no answer (" + e.getClass().getSimpleName() + ")");
                            sample = null;
                        }
                    } else {
                        sample = null;
                    }
                    // Rewritten on every pass that reaches a vantage: the received byte count on
                    // success, null otherwise.
                    service.windowBytes = sample != null ? (Integer) sample.getSecond() : null;
                    if (sample != null) {
                        measured = (Double) sample.getFirst();
                    }
                }
                // Either the Double rate in KiB per second or null.
                return measured;
            }
            case 4 -> {
                ResultKt.throwOnFailure($result);
                AtomicInteger generation = AccountStore.accountGeneration;
                Params info = AccountStore.loadParams(this.service);
                Params.Vantage vantage = info != null ? info.vantage : null;
                Object ours = null;
                if (vantage != null) {
                    byte[] headerEnd = VantageClient.headerEnd;
                    String address = vantage.address;
                    // A null answer, like a missing vantage, makes the body return null.
                    VantageAnswer answer = VantageClient.fetchAnswer(vantage.port, 8000, address);
                    if (answer != null) {
                        ours = answer.ours;
                    }
                }
                return ours;
            }
            case 5 -> {
                ResultKt.throwOnFailure($result);
                Context context = this.service;
                // A private preferences file; getString returns null when path.transport was never
                // stored.
                SharedPreferences preferences = context.getSharedPreferences("tunnel", Context.MODE_PRIVATE);
                return preferences.getString("path.transport", null);
            }
            default -> {
                ResultKt.throwOnFailure($result);
                Context context = this.service;
                SharedPreferences preferences = context.getSharedPreferences("tunnel", Context.MODE_PRIVATE);
                // Reads the same "tunnel" file; null when path.host is absent.
                return preferences.getString("path.host", null);
            }
        }
    }
}

package ai.zalvara.tunnel;

import android.content.Context;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Process-wide watchdog scheduling on a single shared thread.
 */
public abstract class Scheduler {
    /**
     * Process-wide single-thread executor for one-shot watchdogs.
     */
    public static final ScheduledExecutorService scheduler =
            Executors.newSingleThreadScheduledExecutor(new WatchdogThreadFactory());

    public static volatile boolean running;

    /**
     * Arms a one-shot watchdog that fires after the stage's timeout.
     */
    public static ScheduledHandle schedule(final TunnelService context, final WedgedStage stage) {
        // The task gets the application context rather than the service, so a pending watchdog
        // does not keep the service itself referenced.
        final var appCtx = context.getApplicationContext();
        final var timeoutMs = stage.timeoutMs;
        final var task =  new ActionTask(2, appCtx, stage);
        // A failed schedule (e.g. a shut-down executor) yields a handle without a future
        // instead of throwing.
        ScheduledFuture<?> future;
        try {
            // All watchdogs share one thread, so a slow action delays every later one.
            future = scheduler.schedule(new ScheduledAction(0, task), timeoutMs, TimeUnit.MILLISECONDS);
        } catch (Throwable e) {
            future = null;
        }
        // Callers must accept a handle whose future is null.
        return new ScheduledHandle(future);
    }

    /**
     * Resets the stored wedge streak to zero if it isn't zero already.
     */
    public static void resetWedgeStreak(final TunnelService context) {
        final var prefs = context.getSharedPreferences("tunnel", Context.MODE_PRIVATE);
        // Skips the write when the streak is already zero; a missing key also reads as zero.
        if (prefs.getInt("engine.wedgeStreak", 0) != 0) prefs.edit().putInt("engine.wedgeStreak", 0).apply();
    }

}

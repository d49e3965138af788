/*
 * Runs one of two background jobs chosen by kind, with target and payload cast to the types that
 * job needs. Kind 0 reads a process's standard output as UTF-8 lines and hands each line to a
 * TunnelLogMapper tagged with the id string. Kind 1 sends a STOP intent to TunnelService and polls
 * until the tunnel reports stopped. It then clears the userStoppedAt preference and posts a
 * TvActivityTask to the activity's handler. Any other kind does nothing.
 */
package ai.zalvara.tunnel;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;

public final class BackgroundTask implements Runnable {
    /**
     * Picks the branch in run(); target and payload must match it, or the casts throw
     * ClassCastException.
     */
    public final int kind;
    public final java.lang.Object target;
    public final java.lang.Object payload;

    public BackgroundTask(int kind, java.lang.Object target, java.lang.Object payload) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0: {
                java.lang.Process proc = (java.lang.Process) this.target;
                java.lang.String id = (java.lang.String) this.payload;
                try {
                    java.io.InputStream inputStream = proc.getInputStream();
                    // 8192 is the reader's buffer size in chars.
                    java.io.BufferedReader bufferedReader = new java.io.BufferedReader(new java.io.InputStreamReader(inputStream, Charsets.UTF_8), 8192);
                    // Forward every line of the process output until the stream ends.
                    kotlin.io.TextStreamsKt.forEachLine(bufferedReader, new TunnelLogMapper(0, id));
                } catch (java.lang.Throwable th) {
                    // An IOException ends the drain and is logged at info level. Any other
                    // throwable is logged as a warning. Neither is rethrown, so the thread ends
                    // quietly. forEachLine declares no IOException, so it is told apart here.
                    if (th instanceof java.io.IOException) {
                        android.util.Log.i("AwgProcess", "awg: log drain ended (" + th.getClass().getSimpleName() + ")");
                    } else {
                        android.util.Log.w("AwgProcess", "awg: log drain failed", th);
                    }
                }
                break;
            }
            case 1: {
                android.content.Context service = (android.content.Context) this.target;
                ai.zalvara.tunnel.TvActivity activity = (ai.zalvara.tunnel.TvActivity) this.payload;
                android.os.Handler handler = activity.handler;
                try {
                    Intrinsics.checkNotNull(service);
                    android.content.Intent intent = new android.content.Intent(service, ai.zalvara.tunnel.TunnelService.class).setAction("ai.zalvara.tunnel.STOP").putExtra("stopOrigin", "again");
                    if (android.os.Build.VERSION.SDK_INT >= 26) {
                        ai.zalvara.tunnel.NotificationHelper.startForegroundCompat(service, intent);
                    } else {
                        service.startService(intent);
                    }
                    // Wait up to 8 seconds for the tunnel to stop.
                    int i2 = 0;
                    // Polls every 200 ms; with the tunnel still up, the counter reaches 8000 after
                    // 40 sleeps and the loop gives up.
                    while (ai.zalvara.tunnel.LaunchRegistry.isTunnelRunning(service) && i2 < 8000) {
                        java.lang.Thread.sleep(200L);
                        i2 += 200;
                    }
                    // This pause runs whether the loop ended because the tunnel stopped or because
                    // the 8 seconds ran out.
                    java.lang.Thread.sleep(600L);
                    // Skipped if any earlier step threw, since the catch jumps past it.
                    ai.zalvara.tunnel.LaunchRegistry.lockedPrefs(service).edit().remove("userStoppedAt").apply();
                } catch (java.lang.Throwable e2) {
                    android.util.Log.w("vseti", "TV try another failed; starting again anyway", e2);
                } finally {
                    // Posted in finally, so the activity is called back even when the stop request
                    // or the wait failed.
                    handler.post(new TvActivityTask(activity, 1));
                }
                break;
            }
        }
    }
}

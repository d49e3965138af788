/*
 * Runs one of nine jobs chosen by examineNetwork, casting the two stored objects to the types that
 * job needs. Kind 0 reads a process's output as UTF-8 lines into a LineForwarder tagged with the
 * id. Kind 1 requests a tunnel start, then sends a STOP intent and waits for the tunnel to stop.
 * It then clears userStoppedAt and calls the activity back on its handler. Kinds 2 to 7 and the
 * default each make one or a few calls between the two objects, such as completing or cancelling
 * one based on the other's state. Two of them do this inside a synchronized block on a lock object
 * read from the first.
 */
package ai.zalvara.tunnel;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;

public final class BackgroundTask implements Runnable {
    /**
     * Any value outside 0 to 7 reaches the default branch, which casts wallpaperCallback to a
     * List.
     */
    public final int examineNetwork;
    public final java.lang.Object wallpaperCallback;
    public final java.lang.Object wallpaperFile;

    public BackgroundTask(int i, java.lang.Object obj, java.lang.Object obj2) {
        this.examineNetwork = i;
        this.wallpaperCallback = obj;
        this.wallpaperFile = obj2;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.examineNetwork) {
            case 0: {
                java.lang.Process proc = (java.lang.Process) this.wallpaperCallback;
                java.lang.String id = (java.lang.String) this.wallpaperFile;
                try {
                    java.io.InputStream inputStream = proc.getInputStream();
                    java.io.BufferedReader bufferedReader = new java.io.BufferedReader(new java.io.InputStreamReader(inputStream, Charsets.UTF_8), 8192);
                    // Forward every line of the process output until the stream ends.
                    r0.y_2.s(bufferedReader, new LineForwarder(0, id));
                } catch (java.io.IOException e) {
                    // An IOException ends the drain with an info log, and any other throwable with
                    // a warning; neither is rethrown.
                    android.util.Log.i("AwgProcess", "awg: log drain ended (" + e.getClass().getSimpleName() + ")");
                } catch (java.lang.Throwable th) {
                    android.util.Log.w("AwgProcess", "awg: log drain failed", th);
                }
                break;
            }
            case 1: {
                android.content.Context service = (android.content.Context) this.wallpaperCallback;
                ai.zalvara.tunnel.TvActivity activity = (ai.zalvara.tunnel.TvActivity) this.wallpaperFile;
                android.os.Handler handler = activity.handler;
                try {
                    Intrinsics.checkNotNull(service);
                    // The start request is made with the current Unix time in seconds before the
                    // STOP intent goes out.
                    ai.zalvara.tunnel.TunnelStore.tryStartTunnel(service, System.currentTimeMillis() / 1000, null, 0L, 28);
                    android.content.Intent intent = new android.content.Intent(service, ai.zalvara.tunnel.TunnelService.class).setAction("ai.zalvara.tunnel.STOP").putExtra("stopOrigin", "again");
                    if (android.os.Build.VERSION.SDK_INT >= 26) {
                        ai.zalvara.tunnel.NotificationHelper.startForegroundService(service, intent);
                    } else {
                        service.startService(intent);
                    }
                    // Wait up to 8 seconds for the tunnel to stop.
                    int i2 = 0;
                    // At 200 ms per poll, the wait gives up after 40 sleeps, when the counter
                    // reaches 8000.
                    while (ai.zalvara.tunnel.TunnelStore.isTunnelRunning(service) && i2 < 8000) {
                        java.lang.Thread.sleep(200L);
                        i2 += 200;
                    }
                    java.lang.Thread.sleep(600L);
                    ai.zalvara.tunnel.TunnelStore.getPrefs(service).edit().remove("userStoppedAt").apply();
                } catch (java.lang.Throwable e2) {
                    android.util.Log.w("vseti", "TV try another failed; starting again anyway", e2);
                } finally {
                    // Posted from finally, so the activity is called back even if any step above
                    // threw.
                    handler.post(new TvActivityTask(activity, 1));
                }
                break;
            }
            case 2: {
                b1.r request = (b1.r) this.wallpaperCallback;
                c1.k_2 future = (c1.k_2) this.wallpaperFile;
                // When request.d.d_2 is not a c1.a_2, future.k receives request.g.a(); when it is,
                // cancel(true) is called on future instead.
                if (!(request.d.d_2 instanceof c1.a_2)) {
                    future.k(request.g.a());
                } else {
                    future.cancel(true);
                }
                break;
            }
            case 3: {
                androidx.work.impl.workers.ConstraintTrackingWorker worker = (androidx.work.impl.workers.ConstraintTrackingWorker) this.wallpaperCallback;
                f1.a_2 result = (f1.a_2) this.wallpaperFile;
                java.lang.Object obj2 = worker.i;
                // Holding the worker's lock i, the flag j decides whether k gets i with a new
                // r0.l_2 or k with the result. The check and the call therefore happen together
                // for any code locking the same object.
                synchronized (obj2) {
                    if (worker.j) {
                        c1.k_2 future2 = worker.k;
                        java.lang.String tag = e1.a_2.a;
                        future2.i(new r0.l_2());
                    } else {
                        worker.k.k(result);
                    }
                }
                break;
            }
            case 4: {
                ((g.w_2) this.wallpaperCallback).b((android.graphics.Typeface) this.wallpaperFile);
                break;
            }
            case 5: {
                s0.f_2 owner = (s0.f_2) this.wallpaperCallback;
                a1.j_2 response = (a1.j_2) this.wallpaperFile;
                java.lang.Object obj3 = owner.k;
                synchronized (obj3) {
                    // The listener list is walked by index up to its size, read once before the
                    // loop, and each listener gets d with the response and false, all under
                    // owner.k's lock.
                    java.util.ArrayList listeners = owner.j;
                    int size = listeners.size();
                    int index = 0;
                    while (index < size) {
                        java.lang.Object listener = listeners.get(index);
                        index++;
                        ((s0.c_2) listener).d(response, false);
                    }
                }
                break;
            }
            case 6: {
                s0.r work = (s0.r) this.wallpaperCallback;
                java.util.concurrent.Future arg = (f1.a_2) this.wallpaperFile;
                // arg is cancelled only when work.s.d_2 is a c1.a_2; otherwise nothing happens.
                if (work.s.d_2 instanceof c1.a_2) {
                    arg.cancel(true);
                }
                break;
            }
            case 7: {
                t0.d owner = (t0.d) this.wallpaperCallback;
                s0.k_2 receiver = (s0.k_2) this.wallpaperFile;
                owner.b.b(receiver, 3);
                break;
            }
            default: {
                java.util.List listenersList = (java.util.List) this.wallpaperCallback;
                y0.f_2 source = (y0.f_2) this.wallpaperFile;
                // Every element of the list is cast to x0.c_2 and passed source.e, in iteration
                // order.
                java.util.Iterator it3 = listenersList.iterator();
                while (it3.hasNext()) {
                    ((x0.c_2) it3.next()).a(source.e);
                }
                break;
            }
        }
    }
}

/*
 * Runnable whose kind picks one of nine actions, each casting target to the type that action
 * needs, so a target of the wrong type fails with ClassCastException. Kinds 0, 1 and 5 call one
 * method on the target. Kinds 2 and 4 run longer sequences that end by handing a result, an error
 * or an outcome object to a callback or a future, and kind 4 creates a kind 5 instance for its own
 * job. Kind 3 sends lifecycle events, and kind 6 and the default act only when a field check
 * passes.
 */
package ai.zalvara.tunnel;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Trace;
import android.util.Log;

import androidx.appcompat.widget.Toolbar;
import androidx.work.CoroutineWorker;
import androidx.work.impl.workers.ConstraintTrackingWorker;

import java.nio.MappedByteBuffer;

public final class ActionRunnable2 implements Runnable {
    public final int kind;
    public final Object target;

    public ActionRunnable2(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        f.k_2 value = null;
        switch (this.kind) {
            case 0:
                ((ActionTask) target).invoke();
                break;
            case 1:
                o2.a_2 function0 = (o2.a_2) target;
                try {
                    // Any Throwable from f() is handed to a1.f_2.p instead of escaping run.
                    function0.f();
                } catch (Throwable th) {
                    a1.f_2.p(th);
                }
                break;
            case 2:
                androidx.emoji2.text.r rVar = (androidx.emoji2.text.r) target;
                Object obj = rVar.g;
                // g is the lock guarding k; with k null the task returns before any work.
                synchronized (obj) {
                    if (rVar.k == null) {
                        return;
                    }
                }
                try {
                    t.h_2 familyResult = rVar.b();
                    // Only result code 0 continues; any other code, 2 included, throws into the
                    // catch below, which reports through P.
                    int resultCode = familyResult.e;
                    if (resultCode == 2) {
                        Object obj2 = rVar.g;
                        synchronized (obj2) {
                        }
                    }
                    if (resultCode != 0) {
                        throw new RuntimeException("fetchFonts result is not OK. (" + resultCode + ")");
                    }
                    a1.i_2 buildLockedResult = null;
                    try {
                        int i = s.a_2.a;
                        // The trace sections nest, the inner metadata section ending first, and
                        // both end even when a step throws, so begin and end calls stay paired on
                        // this thread.
                        Trace.beginSection("EmojiCompat.FontRequestEmojiCompatConfig.buildTypeface");
                        androidx.emoji2.text.c_2 c_2Var = rVar.f;
                        Context context = rVar.d;
                        c_2Var.getClass();
                        Typeface typefaceForFont = p.f_2.a.n(context, new t.h_2[]{familyResult}, 0);
                        MappedByteBuffer byteBufferFromResolvedFont = a1.f_2.C(rVar.d, familyResult.a);
                        // A null buffer or typeface throws, so Q is only ever reached with a built
                        // result.
                        if (byteBufferFromResolvedFont == null || typefaceForFont == null) {
                            throw new RuntimeException("Unable to open file.");
                        }
                        try {
                            Trace.beginSection("EmojiCompat.MetadataRepo.create");
                            buildLockedResult = new a1.i_2(typefaceForFont, r0.y_2.E(byteBufferFromResolvedFont));
                        } finally {
                            Trace.endSection();
                        }
                    } finally {
                        Trace.endSection();
                    }
                    Object obj3 = rVar.g;
                    // k is read again under the lock rather than reused from the first check; Q
                    // receives the result only when k is non-null.
                    synchronized (obj3) {
                        a.a_2 loadCallback = rVar.k;
                        if (loadCallback != null) {
                            loadCallback.Q(buildLockedResult);
                        }
                    }
                    // a() runs after the callback on both the success and the failure path.
                    rVar.a();
                } catch (Throwable th2) {
                    Object obj4 = rVar.g;
                    synchronized (obj4) {
                        a.a_2 loadCallback2 = rVar.k;
                        if (loadCallback2 != null) {
                            loadCallback2.P(th2);
                        }
                    }
                    rVar.a();
                }
                break;
            case 3:
                // When e is 0, f is set and ON_PAUSE goes out; ON_STOP follows only when d is 0
                // and f is set, and then g is set. With e=0 and d=0 both events fire, pause first;
                // with e=1 and f false, neither fires.
                androidx.lifecycle.z_2 zVar = (androidx.lifecycle.z_2) this.target;
                androidx.lifecycle.r registry = zVar.i;
                if (zVar.e == 0) {
                    zVar.f = true;
                    registry.d(androidx.lifecycle.j_2.ON_PAUSE);
                }
                if (zVar.d == 0 && zVar.f) {
                    registry.d(androidx.lifecycle.j_2.ON_STOP);
                    zVar.g = true;
                }
                break;
            case 4:
                ConstraintTrackingWorker constraintTrackingWorker = (ConstraintTrackingWorker) target;
                Object obj6 = constraintTrackingWorker.k.d_2;
                // The instanceof c1.a_2 check on the future's d_2 ends kind 4 at once, before any
                // delegate is built.
                if (obj6 instanceof c1.a_2) {
                    return;
                }
                Object obj7 = constraintTrackingWorker.e.b.a.get("androidx.work.impl.workers.ConstraintTrackingWorker.ARGUMENT_CLASS_NAME");
                String str = obj7 instanceof String ? (String) obj7 : null;
                r0.p_2 logger = r0.p_2.d();
                p2.h_2.d(logger, "get()");
                // Three early exits, a missing or empty class name, a null delegate and an unknown
                // work spec, each complete the future with a new r0.k_2 and return.
                if (str == null || str.length() == 0) {
                    logger.b(e1.a_2.a, "No worker to delegate to.");
                    c1.k_2 future = constraintTrackingWorker.k;
                    p2.h_2.d(future, "future");
                    future.i(new r0.k_2());
                    return;
                }
                r0.a0_2 workerFactory = constraintTrackingWorker.e.e;
                workerFactory.getClass();
                r0.o_2 androidxWorker = r0.a0_2.a(constraintTrackingWorker.d, str, constraintTrackingWorker.h);
                // The delegate is stored in l before the null check, so l stays null after a
                // failed creation.
                constraintTrackingWorker.l = androidxWorker;
                if (androidxWorker == null) {
                    logger.a(e1.a_2.a, "No worker to delegate to.");
                    c1.k_2 future2 = constraintTrackingWorker.k;
                    p2.h_2.d(future2, "future");
                    future2.i(new r0.k_2());
                    return;
                }
                s0.q_2 workManagerImpl = s0.q_2.S(constraintTrackingWorker.d);
                a1.p_2 workSpecDao = workManagerImpl.e.t();
                String uuid = constraintTrackingWorker.e.a.toString();
                p2.h_2.d(uuid, "id.toString()");
                a1.o_2 workSpec = workSpecDao.i(uuid);
                if (workSpec == null) {
                    c1.k_2 future3 = constraintTrackingWorker.k;
                    p2.h_2.d(future3, "future");
                    future3.i(new r0.k_2());
                    return;
                }
                a1.i_2 iVar = workManagerImpl.l;
                p2.h_2.d(iVar, "workManagerImpl.trackers");
                ConstraintsTracker constraintsTracker = new ConstraintsTracker(iVar);
                v2.p0_2 taskCoroutineDispatcher = (v2.p0_2) workManagerImpl.f.b;
                p2.h_2.d(taskCoroutineDispatcher, "workManagerImpl.workTask\u2026r.taskCoroutineDispatcher");
                v2.z0_2 job = w0.i_2.a(constraintsTracker, workSpec, taskCoroutineDispatcher, constraintTrackingWorker);
                // The kind 5 task registered on the future calls b(null) on this constraint job.
                constraintTrackingWorker.k.a(new ActionRunnable2(5, job), new b1.o_2());
                // Unmet constraints complete the future with a new r0.l_2, the outcome the log
                // text calls a retry, without starting the delegate.
                if (!constraintsTracker.areConstraintsMet(workSpec)) {
                    logger.a(e1.a_2.a, "Constraints not met for delegate " + str + ". Requesting retry.");
                    c1.k_2 future4 = constraintTrackingWorker.k;
                    p2.h_2.d(future4, "future");
                    future4.i(new r0.l_2());
                    return;
                }
                logger.a(e1.a_2.a, "Constraints met for delegate " + str);
                try {
                    r0.o_2 o_2Var = constraintTrackingWorker.l;
                    p2.h_2.b(o_2Var);
                    c1.i_2 startWorkFuture = o_2Var.d();
                    p2.h_2.d(startWorkFuture, "delegate!!.startWork()");
                    // The delegate's startWork future gets a BackgroundTask of kind 3 to run on
                    // the executor from e.c, and kind 4 returns here without completing k itself.
                    startWorkFuture.a(new BackgroundTask(3, constraintTrackingWorker, startWorkFuture), constraintTrackingWorker.e.c);
                    return;
                } catch (Throwable th3) {
                    String tag = e1.a_2.a;
                    String message = Companion.concat("Delegated worker ", str, " threw exception in startWork.");
                    // Log.d runs only when the logger level a is at most 3, the value of Android's
                    // Log.DEBUG.
                    if (logger.a <= 3) {
                        Log.d(tag, message, th3);
                    }
                    // Under lock i, a set j completes the future with r0.l_2, the retry case, and
                    // a clear j with r0.k_2.
                    synchronized (constraintTrackingWorker.i) {
                        if (constraintTrackingWorker.j) {
                            logger.a(tag, "Constraints were unmet, Retrying.");
                            c1.k_2 future5 = constraintTrackingWorker.k;
                            p2.h_2.d(future5, "future");
                            future5.i(new r0.l_2());
                        } else {
                            c1.k_2 future6 = constraintTrackingWorker.k;
                            p2.h_2.d(future6, "future");
                            future6.i(new r0.k_2());
                        }
                    }
                    return;
                }
            case 5:
                ((v2.z0_2) target).b(null);
                break;
            case 6:
                // A null M or a null e leaves value null, and nothing is collapsed.
                g.z1_2 z1Var = ((Toolbar) this.target).M;
                if (z1Var != null) {
                    value = z1Var.e;
                }
                if (value != null) {
                    value.collapseActionView();
                }
                break;
            case 7:
                g.w_2 source = (g.w_2) this.target;
                source.getClass();
                break;
            default:
                CoroutineWorker coroutineWorker = (CoroutineWorker) target;
                // Calls b(null) on h only when the future in i holds a c1.a_2 in d_2; otherwise
                // the default kind does nothing.
                if (coroutineWorker.i.d_2 instanceof c1.a_2) {
                    coroutineWorker.h.b(null);
                    break;
                }
                break;
        }
    }
}

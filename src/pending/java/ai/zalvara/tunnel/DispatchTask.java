/*
 * A Runnable whose kind picks the job. Kinds 0 and 1 are the blink and poll loops. Kind 2 moves a
 * pending value into the current one on the main thread and runs the dispatch loop. Kind 3 is one
 * step of an auto-scroll loop, and kinds 4 to 6 are small view updates. Kind 7 refreshes a Room
 * invalidation tracker, kind 8 runs a Worker and reports its outcome, and kind 9 reads a
 * DispatchTarget value. Each job casts target to the type it expects, so a kind paired with the
 * wrong target fails with ClassCastException.
 */
package ai.zalvara.tunnel;

import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.SearchView$SearchAutoComplete;
import androidx.appcompat.widget.Toolbar;
import androidx.work.Worker;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;

public final class DispatchTask implements Runnable {
    public final int kind;
    public final Object target;

    public DispatchTask(int i, Object obj) {
        this.kind = i;
        this.target = obj;
    }

    /**
     * This constructor ignores i and always uses kind 9, which run handles in its default case.
     */
    public DispatchTask(DispatchTarget target, int i) {
        this.kind = 9;
        this.target = target;
    }

    /**
     * The unchecked generic cast lets any throwable, checked ones included, leave a method that
     * declares none; the return type exists only so callers can write throw rethrow(th).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable th) throws T {
        throw (T) th;
    }

    /**
     * Collects column 0 of each room_table_modification_log row with invalidated = 1 into a set.
     * If the set is non-empty, it requires g to be present and calls a() on it before returning.
     * On a read failure, the cursor and the throwable are passed to a.a_2.j and the throwable is
     * rethrown.
     */
    public final c2.j_2 readInvalidatedTableIds() {
        try {
            g0.g_2 tracker = (g0.g_2) this.target;
            c2.j_2 builder = new c2.j_2();
            Cursor cursor = tracker.a_3.m(new a3.x_2("SELECT * FROM room_table_modification_log WHERE invalidated = 1;"));
            try {
                while (cursor.moveToNext()) {
                    builder.add(Integer.valueOf(cursor.getInt(0)));
                }
            } catch (Throwable th) {
                try {
                    throw th;
                } finally {
                    a.a_2.j(cursor, th);
                }
            }
            cursor.close();
            c2.j_2 set = a1.f_2.d(builder);
            if (!set.d.isEmpty()) {
                if (((g0.g_2) this.target).g == null) {
                    throw new IllegalStateException("Required value was null.");
                }
                l0.i_2 statement = ((g0.g_2) this.target).g;
                if (statement == null) {
                    throw new IllegalArgumentException("Required value was null.");
                }
                statement.a();
                return set;
            }
            return set;
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                BlinkingView view = (BlinkingView) this.target;
                View indicator = view.indicator;
                boolean z = view.blinking;

                if (z) {
                    indicator.animate().alpha(indicator.getAlpha() > 0.5F ? 0.0F : 1.0F).setDuration(600).start();
                    view.postDelayed(this, 600 * 4 + 200);
                    break;
                }
                break;
            case 1:
                TvActivity activity = (TvActivity) this.target;
                activity.refreshUi();
                activity.handler.postDelayed(this, activity.pollDelayMs);
                return;
            case 2: {
                androidx.lifecycle.v liveData = (androidx.lifecycle.v) this.target;
                Object pending;
                // The value in d is read and d is reset to h together while holding a's monitor.
                synchronized (liveData.a) {
                    pending = liveData.d;
                    liveData.d = androidx.lifecycle.v.h;
                }
                h.a_2.S().c.getClass();
                if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
                    throw new IllegalStateException("Cannot invoke setValue on a background thread");
                }
                liveData.c = pending;
                // If a dispatch is already running (e true), setting f makes that loop run another
                // pass instead of starting a nested one. Otherwise this call owns the loop, which
                // repeats for as long as f is set again during a pass.
                if (liveData.e) {
                    liveData.f = true;
                } else {
                    liveData.e = true;
                    do {
                        liveData.f = false;
                        i.f_2 observers = liveData.b;
                        i.d observerIterator = new i.d(observers);
                        observers.f.put(observerIterator, Boolean.FALSE);
                        if (observerIterator.hasNext()) {
                            androidx.lifecycle.u_2 observer = (androidx.lifecycle.u_2) ((Map.Entry) observerIterator.next())
                                    .getValue();
                            throw null;
                        }
                    } while (liveData.f);
                    liveData.e = false;
                }
                return;
            }
            case 3:
                b0.f_2 f2 = (b0.f_2) this.target;
                g.t0_2 view2 = f2.f;
                b0.a_2 scroller = f2.d;

                // Runs only while r is set. p marks a fresh start, which sets the scroller's e and
                // f to now, g to -1 and h to 0.5.
                if (f2.r) {
                    if (f2.p) {
                        f2.p = false;
                        long startTime = AnimationUtils.currentAnimationTimeMillis();
                        scroller.e = startTime;
                        scroller.g = -1L;
                        scroller.f = startTime;
                        scroller.h = 0.5f;
                    }
                    long stopTime = scroller.g;
                    // Stops once g is positive and now is past i + g, or when e() is false.
                    // Otherwise a pending q first sends the view a single ACTION_CANCEL (action 3)
                    // touch event.
                    if (stopTime > 0 && AnimationUtils.currentAnimationTimeMillis() > scroller.i + stopTime || !f2.e()) {
                        f2.r = false;
                    } else {
                        if (f2.q) {
                            f2.q = false;
                            long uptimeMillis = SystemClock.uptimeMillis();
                            MotionEvent cancelEvent = MotionEvent.obtain(uptimeMillis, uptimeMillis, 3, 0.0f, 0.0f, 0);
                            view2.onTouchEvent(cancelEvent);
                            cancelEvent.recycle();
                        }
                        if (scroller.f == 0) {
                            throw new RuntimeException("Cannot compute scroll delta before calling start()");
                        }
                        long now = AnimationUtils.currentAnimationTimeMillis();
                        float value = scroller.a(now);
                        long elapsed = now - scroller.f;
                        scroller.f = now;
                        // Elapsed time is scaled by 4v - 4v², which peaks at 1 when v is 0.5. For
                        // example, 16 ms elapsed with v 0.5 and d 2 gives 16 × 1 × 2 = 32.
                        int delta = (int) (elapsed * (value * 4.0f + -4.0f * value * value) * scroller.d);
                        f2.t.scrollListBy(delta);
                        // The next step runs on the next animation frame, so the loop continues
                        // until a stop condition above clears r.
                        view2.postOnAnimation(this);
                    }
                }
                break;
            case 4:
                g.t0_2 view3 = (g.t0_2) this.target;
                view3.o = null;
                view3.drawableStateChanged();
                return;
            case 5:
                SearchView$SearchAutoComplete searchAutoComplete = (SearchView$SearchAutoComplete) this.target;
                // i marks a pending keyboard request. It is cleared only after showSoftInput is
                // called, so a run with i false does nothing.
                if (searchAutoComplete.i) {
                    ((InputMethodManager) searchAutoComplete.getContext().getSystemService("input_method")).showSoftInput(searchAutoComplete, 0);
                    searchAutoComplete.i = false;
                }
                return;
            case 6:
                ActionMenuView actionMenuView = ((Toolbar) this.target).d;
                if (actionMenuView != null) {
                    // If either the menu view or its v is absent, nothing happens.
                    g.j_2 presenter = actionMenuView.v;
                    if (presenter != null) {
                        presenter.k();
                    }
                }
                return;
            case 7: {
                // The read lock covers the whole check and read. It is released in finally,
                // including on the early return and after either caught exception.
                Lock lock = ((g0.g_2) this.target).a_3.h.readLock();
                lock.lock();
                Set set;
                try {
                    // Goes on only if a() is true, e switches atomically from true to false, and
                    // l() on the database is false. Because of compareAndSet, only one run uses
                    // each true value of e; a concurrent run returns here.
                    if (!(((g0.g_2) this.target).a() && ((g0.g_2) this.target).e.compareAndSet(true, false)
                            && !((g0.g_2) this.target).a_3.h().m().l())) {
                        return;
                    }
                    l0.c_2 database = ((g0.g_2) this.target).a_3.h().m();
                    // The read runs between b() and g(). q() is reached only if the read returned
                    // without throwing, and g() runs either way.
                    database.b();
                    try {
                        set = readInvalidatedTableIds();
                        database.q();
                    } finally {
                        database.g();
                    }
                } catch (IllegalStateException e5) {
                    // Both exceptions are logged and replaced with b2.v.d, so this case ends
                    // without rethrowing them.
                    Log.e("ROOM", "Cannot run invalidation tracker. Is the db closed?", e5);
                    set = b2.v.d;
                } catch (SQLiteException e4) {
                    Log.e("ROOM", "Cannot run invalidation tracker. Is the db closed?", e4);
                    set = b2.v.d;
                } finally {
                    lock.unlock();
                }
                // While holding i's monitor, each entry of tracker.i receives the set through a();
                // an empty set notifies no one.
                if (!set.isEmpty()) {
                    g0.g_2 tracker = (g0.g_2) this.target;
                    synchronized (tracker.i) {
                        Iterator it = tracker.i.iterator();
                        while (true) {
                            i.b_2 entries = (i.b_2) it;
                            if (!entries.hasNext()) {
                                return;
                            }
                            ((g0.f_2) ((Map.Entry) entries.next()).getValue()).a(set);
                        }
                    }
                }
                return;
            }
            case 8:
                try {
                    // Calls the Worker's f() and passes its result to h.i; a throwable from f() or
                    // from h.i is passed to h.j instead.
                    r0.m_2 workResult = ((Worker) this.target).f();
                    ((Worker) this.target).h.i(workResult);
                } catch (Throwable th2) {
                    ((Worker) this.target).h.j(th2);
                }
                return;
            default:
                // Kind 9 only reads value and discards it.
                Object value = ((DispatchTarget) this.target).value;
                return;
        }
    }
}

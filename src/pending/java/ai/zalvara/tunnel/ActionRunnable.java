package ai.zalvara.tunnel;

import ai.zalvara.vseti.R;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * One runnable for three unrelated tasks, picked by the constructor index. The three object slots
 * are cast differently in each case.
 */
public final class ActionRunnable implements Runnable {
    public final Object primary;
    public final int secondary;
    public final Object secondaryName;
    public final Object tertiary;

    public ActionRunnable(Object obj, Object obj2, Object obj3, int index) {
        this.secondary = index;
        this.primary = obj;
        this.secondaryName = obj2;
        this.tertiary = obj3;
    }

    @Override
    public final void run() {
        boolean reschedule = true;
        switch (this.secondary) {
            case 0:
                MainActivity mainActivity = (MainActivity) this.primary;
                SharedPreferences sharedPreferences = (SharedPreferences) this.secondaryName;
                UrgentNotice urgentNotice = (UrgentNotice) this.tertiary;
                String str = urgentNotice.kind;
                int[] retryDelays = MainActivity.RETRY_DELAYS_MS;
                // When the activity is inactive or a dialog is showing, nothing is shown and the
                // seen seq is not stored.
                if (mainActivity.isActive()) {
                    Dialog dialog = mainActivity.errorDialog;
                    if (dialog == null || !dialog.isShowing()) {
                        Dialog dialog2 = mainActivity.networkDialog;
                        if (dialog2 == null || !dialog2.isShowing()) {
                            // Keeps the highest seq under the broadcast or support key. Example:
                            // stored 7, notice seq 5, and 7 stays.
                            sharedPreferences.edit().putLong(p2.h_2.a(str, "broadcast") ? mainActivity.broadcastSeenKey : mainActivity.supportSeenKey, Math.max(urgentNotice.seq, sharedPreferences.getLong(p2.h_2.a(str, "broadcast") ? mainActivity.broadcastSeenKey : mainActivity.supportSeenKey, 0L))).apply();
                            mainActivity.errorDialog = new AlertDialog.Builder(mainActivity).setTitle(R.string.urgent_title).setMessage(urgentNotice.text).setPositiveButton(R.string.urgent_open, new MainDialogIndexListener(mainActivity, 1)).setNegativeButton(R.string.urgent_dismiss, (DialogInterface.OnClickListener) null).show();
                        }
                    }
                }
                return;
            case 1:
                EmojiLoader emojiLoader = (EmojiLoader) this.primary;
                a.a_2 callback = (a.a_2) this.secondaryName;
                ThreadPoolExecutor threadPoolExecutor = (ThreadPoolExecutor) this.tertiary;
                try {
                    Context context = (Context) emojiLoader.context;
                    androidx.emoji2.text.s_2 config = r0.y_2.k(context);
                    if (config == null) {
                        throw new RuntimeException("EmojiCompat font provider not available on this device.");
                    }
                    androidx.emoji2.text.r metadataLoader = (androidx.emoji2.text.r) config.a;
                    // The executor is handed over under the loader's lock g.
                    synchronized (metadataLoader.g) {
                        metadataLoader.i = threadPoolExecutor;
                    }
                    config.a.d(new androidx.emoji2.text.m_2(callback, threadPoolExecutor));
                    return;
                } catch (Throwable th) {
                    callback.P(th);
                    threadPoolExecutor.shutdown();
                    return;
                }
            default:
                s0.f_2 jobScheduler = (s0.f_2) this.primary;
                Future future = (f1.a_2) this.secondaryName;
                s0.r jobRecord = (s0.r) this.tertiary;
                try {
                    // reschedule stays true if the wait is interrupted or the future failed.
                    reschedule = (Boolean) future.get();
                } catch (InterruptedException | ExecutionException unused) {
                }
                synchronized (jobScheduler.k) {
                    a1.j_2 jobId = a1.f_2.t(jobRecord.f);
                    String workId = jobId.a;
                    // Removes the entry only if it still maps to this record, so a newer record
                    // under the same work id is kept.
                    if (jobScheduler.c(workId) == jobRecord) {
                        jobScheduler.b(workId);
                    }
                    r0.p_2.d().a(s0.f_2.l, s0.f_2.class.getSimpleName() + " " + workId + " executed; reschedule = " + reschedule);
                    ArrayList listeners = jobScheduler.j;
                    int size = listeners.size();
                    int i = 0;
                    // Listeners are called while the lock is still held, in list order.
                    while (i < size) {
                        Object listener = listeners.get(i);
                        i++;
                        ((s0.c_2) listener).d(jobId, reschedule);
                    }
                }
                return;
        }
    }
}

/*
 * Runnable that runs a deferred action chosen by an index; only index 0 does anything, and any
 * other index returns at once. For index 0 it shows an urgent notice on MainActivity, but only
 * when the activity is active and neither its errorDialog nor its networkDialog is showing. Before
 * showing the notice, it records the notice's seq as seen. It then stores the new dialog in
 * errorDialog, so a later notice waits while this one is open.
 */
package ai.zalvara.tunnel;

import ai.zalvara.vseti.R;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import kotlin.jvm.internal.Intrinsics;

/**
 * Runnable picked by the constructor index; index 0 shows the urgent-notice dialog. The three
 * object slots are cast for that case.
 */
public final class ActionRunnable implements Runnable {
    public final Object primary;
    public final int secondary;
    public final Object secondaryName;
    public final Object tertiary;

    public ActionRunnable(Object obj, Object obj2, Object obj3, int index) {
        // Arguments are stored as given and cast only inside run, so an argument of the wrong type
        // fails with ClassCastException when index 0 runs, not here.
        this.secondary = index;
        this.primary = obj;
        this.secondaryName = obj2;
        this.tertiary = obj3;
    }

    @Override
    public final void run() {
        switch (this.secondary) {
            case 0:
                MainActivity mainActivity = (MainActivity) this.primary;
                SharedPreferences sharedPreferences = (SharedPreferences) this.secondaryName;
                UrgentNotice urgentNotice = (UrgentNotice) this.tertiary;
                String str = urgentNotice.kind;
                int[] retryDelays = MainActivity.RETRY_DELAYS_MS;
                if (mainActivity.isActive()) {
                    Dialog dialog = mainActivity.errorDialog;
                    if (dialog == null || !dialog.isShowing()) {
                        Dialog dialog2 = mainActivity.networkDialog;
                        if (dialog2 == null || !dialog2.isShowing()) {
                            // Kind broadcast selects broadcastSeenKey, and any other kind, null
                            // included, selects supportSeenKey. The stored value never goes down:
                            // with 7 stored and seq 5, it stays 7.
                            sharedPreferences.edit().putLong(Intrinsics.areEqual(str, "broadcast") ? mainActivity.broadcastSeenKey : mainActivity.supportSeenKey, Math.max(urgentNotice.seq, sharedPreferences.getLong(Intrinsics.areEqual(str, "broadcast") ? mainActivity.broadcastSeenKey : mainActivity.supportSeenKey, 0L))).apply();
                            // Assigning errorDialog is what makes the isShowing check above skip
                            // further notices until this one is closed.
                            mainActivity.errorDialog = new AlertDialog.Builder(mainActivity).setTitle(R.string.urgent_title).setMessage(urgentNotice.text).setPositiveButton(R.string.urgent_open, new MainDialogIndexListener(mainActivity, 1)).setNegativeButton(R.string.urgent_dismiss, (DialogInterface.OnClickListener) null).show();
                        }
                    }
                }
                return;
        }
    }
}

/*
 * Cleans up TvActivity state when one of its dialogs is dismissed. It removes that dialog's
 * pending runnable from the activity's handler and clears the activity's reference to the dialog.
 * kind 0 pairs a DialogTextTask with diagnosticsDialog, and any other kind pairs a runnable held
 * in an ObjectRef with destroyDialog.
 */
package ai.zalvara.tunnel;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Handler;

public final class DismissHandler implements DialogInterface.OnDismissListener {
    public final int kind;
    public final TvActivity activity;
    public final Object payload;
    public final Dialog dialog;

    public DismissHandler(TvActivity tvActivity, Object obj, Dialog dialog, int i) {
        this.kind = i;
        this.activity = tvActivity;
        this.payload = obj;
        this.dialog = dialog;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        switch (this.kind) {
            case 0:
                DialogTextTask statusRunnable = (DialogTextTask) this.payload;
                TvActivity tvActivity = this.activity;
                tvActivity.handler.removeCallbacks(statusRunnable);
                // The identity check stops the dismissal of a stale dialog from clearing a newer
                // dialog stored in the field.
                if (tvActivity.diagnosticsDialog == this.dialog) {
                    tvActivity.diagnosticsDialog = null;
                    return;
                }
                return;
            default:
                kotlin.jvm.internal.Ref.ObjectRef objectRef = (kotlin.jvm.internal.Ref.ObjectRef) this.payload;
                TvActivity tvActivity2 = this.activity;
                Handler handler = tvActivity2.handler;
                Object obj = objectRef.element;
                // The ref must be filled before dismissal, since an empty one throws an
                // uninitialized-property error for poll.
                if (obj == null) {
                    kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("poll");
                    throw null;
                }
                handler.removeCallbacks((Runnable) obj);
                if (tvActivity2.destroyDialog == this.dialog) {
                    tvActivity2.destroyDialog = null;
                    return;
                }
                return;
        }
    }
}

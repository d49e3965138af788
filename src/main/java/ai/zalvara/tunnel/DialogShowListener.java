package ai.zalvara.tunnel;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref.ObjectRef;

public final class DialogShowListener implements DialogInterface.OnShowListener {
    public final Object payload;
    public final TvActivity activity;
    public final ViewGroup container;
    public final Dialog dialog;
    public final int kind;

    public DialogShowListener(Dialog dialog, TvActivity activity, ViewGroup scroll, Object run, int kind) {
        this.kind = kind;
        this.dialog = dialog;
        this.activity = activity;
        this.container = scroll;
        this.payload = run;
    }

    /**
     * kind 0 expects a ScrollView and a DialogTextTask. Other kinds expect a LinearLayout and an
     * ObjectRef holding the poll task.
     */
    public final void onShow(DialogInterface dialogInterface) {
        switch(this.kind) {
            case 0:
                Dialog dialog = this.dialog;
                TvActivity activity = this.activity;
                ScrollView scroll = (ScrollView) this.container;
                DialogTextTask run = (DialogTextTask) this.payload;
                Window window = dialog.getWindow();
                if (window != null) {
                    // Uses 90% of the screen each way, truncated: 1920 x 1080 gives 1728 x 972.
                    // With no window the layout is skipped, but focus and posting still run.
                    window.setLayout((int) (activity.getResources().getDisplayMetrics().widthPixels * 0.9f), (int) (activity.getResources().getDisplayMetrics().heightPixels * 0.9f));
                }
                scroll.requestFocus();
                // Runs the status task right away on the activity's handler.
                activity.handler.post(run);
                return;
            default:
                Dialog dialog2 = this.dialog;
                TvActivity activity2 = this.activity;
                LinearLayout box = (LinearLayout) this.container;
                ObjectRef poll = (ObjectRef) this.payload;
                Window window2 = dialog2.getWindow();
                if (window2 != null) {
                    // Uses 76% of the width and -2 (WRAP_CONTENT) height, so a 1920 px wide screen
                    // gives 1459.
                    window2.setLayout((int) (activity2.getResources().getDisplayMetrics().widthPixels * 0.76f), -2);
                }
                // box needs at least one child, because focus goes to its last one.
                box.getChildAt(box.getChildCount() - 1).requestFocus();
                Handler handler = activity2.handler;
                Object pollTask = poll.element;
                if (pollTask == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("poll");
                    throw null;
                }
                // The first poll runs 3 s after the dialog shows; an unset poll throws before
                // this.
                handler.postDelayed((Runnable) pollTask, 3000L);
        }
    }
}

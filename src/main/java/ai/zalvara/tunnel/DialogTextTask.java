package ai.zalvara.tunnel;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.TextView;

/**
 * Fills the TV diagnostics dialog (kind 0): DialogShowListener posts it when the dialog shows, it
 * rewrites the text and reposts itself at the screen's poll pace, and DismissHandler removes it.
 * Nothing is written or reposted once the dialog is gone.
 */
public final class DialogTextTask implements Runnable {
    public final Dialog dialog;
    public final TextView textView;
    public final TvActivity activity;
    public final int kind;

    public DialogTextTask(Dialog dialog, TextView textView, TvActivity activity, int kind) {
        this.dialog = dialog;
        this.textView = textView;
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final void run() {
        if (!dialog.isShowing()) return;
        TvActivity a = activity;
        SharedPreferences prefs = a.getSharedPreferences("tunnel", Context.MODE_PRIVATE);
        // One reading per line, as the stores hold them; null means nothing is recorded.
        textView.setText("state: " + LaunchRegistry.tunnelStatus(a)
                + "\npath: " + LaunchRegistry.pathTransport(a) + " " + LaunchRegistry.pathHost(a)
                + "\nlink seconds: " + LaunchRegistry.currentLinkUptime(a)
                + "\noperator: " + prefs.getString("operator.snapshot", null)
                + (prefs.getBoolean("tv.debug.operator_fetch_unreachable", false) ? " (fetch unreachable)" : "")
                + "\nswitch: " + Status.INSTANCE.switchNote(a)
                + "\nstop: " + Status.INSTANCE.stopReason(a)
                + "\nerror: " + LaunchRegistry.lastError(a));
        a.handler.postDelayed(this, a.pollDelayMs);
    }
}

package ai.zalvara.tunnel;

public final class DismissHandler2 implements android.content.DialogInterface.OnDismissListener {
    public final ai.zalvara.tunnel.MainActivity activity;
    public final v2.l1_2 stateFlow;

    public DismissHandler2(ai.zalvara.tunnel.MainActivity mainActivity, v2.l1_2 stateFlow) {
        this.activity = mainActivity;
        this.stateFlow = stateFlow;
    }

    @Override // android.content.DialogInterface.OnDismissListener
    public final void onDismiss(android.content.DialogInterface dialogInterface) {
        MainActivity mainActivity = activity;
        // Runs on every dismissal, whether by button, back or cancel, so the dialog reference and
        // flow value are cleared on each path before the task is launched.
        mainActivity.networkDialog = null;
        stateFlow.b(null);
        v2.v.m(mainActivity.scope, null, new MainScreenTask(mainActivity, null, 6), 3);
    }
}

package ai.zalvara.tunnel;

public final class NetworkDialogDismissHandler implements android.content.DialogInterface.OnDismissListener {
    public final ai.zalvara.tunnel.MainActivity activity;
    public final kotlinx.coroutines.Job job;

    public NetworkDialogDismissHandler(ai.zalvara.tunnel.MainActivity mainActivity, kotlinx.coroutines.Job job) {
        this.activity = mainActivity;
        this.job = job;
    }

    @Override // android.content.DialogInterface.OnDismissListener
    public final void onDismiss(android.content.DialogInterface dialogInterface) {
        MainActivity mainActivity = activity;
        // Runs on every dismissal, whether by button, back or cancel, so the dialog reference is
        // cleared and the job cancelled on each path before the task is launched.
        mainActivity.networkDialog = null;
        job.cancel(null);
        kotlinx.coroutines.BuildersKt.launch(mainActivity.scope, kotlin.coroutines.EmptyCoroutineContext.INSTANCE, kotlinx.coroutines.CoroutineStart.DEFAULT, (s, c) -> MainScreenTaskKt.runMainStep(mainActivity, 6, c));
    }
}

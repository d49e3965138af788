package ai.zalvara.tunnel;

import ai.zalvara.vseti.R;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;

public final class UpdateSessionReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(intent, "intent");
        // Statuses follow PackageInstaller: -1 means user action is pending, 0 success, and 3
        // aborted by the user. A missing status reads as Integer.MIN_VALUE and takes the failure
        // path with a toast.
        int status = intent.getIntExtra("android.content.pm.extra.STATUS", Integer.MIN_VALUE);
        if (status != -1) {
            if (status != 0) {
                if (status != 3) {
                    Log.w("UpdateInstaller", "install failed: " + intent.getStringExtra("android.content.pm.extra.STATUS_MESSAGE"));
                    Toast.makeText(context, R.string.update_failed, Toast.LENGTH_LONG).show();
                    return;
                } else {
                    Log.i("UpdateInstaller", "the user declined the install");
                    return;
                }
            } else {
                Log.i("UpdateInstaller", "the update installed");
                return;
            }
        }
        // From API 33 the typed lookup is used. Earlier releases check the extra's type before
        // casting, so a non-Intent value yields null.
        Intent confirm = Build.VERSION.SDK_INT >= 33 ? (Intent) IntentExtras.getIntentExtra(intent) : intent.getParcelableExtra("android.intent.extra.INTENT") instanceof Intent ? (Intent) intent.getParcelableExtra("android.intent.extra.INTENT") : null;
        if (confirm == null) {
            Log.w("UpdateInstaller", "the installer asked for confirmation without saying how");
            return;
        }
        // Needed because a receiver context has no task of its own to start the activity in.
        confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Object outcome;
        // A failed start is only logged, and the broadcast still completes normally.
        try {
            context.startActivity(confirm);
            outcome = Unit.INSTANCE;
        } catch (Throwable e) {
            outcome = ResultKt.createFailure(e);
        }
        Throwable startFailure = outcome instanceof Result.Failure ? ((Result.Failure) outcome).exception : null;
        if (startFailure != null) {
            Log.e("UpdateInstaller", "could not show the install confirmation", startFailure);
        }
    }
}

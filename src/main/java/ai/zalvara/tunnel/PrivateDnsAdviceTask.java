/*
 * Captures an activity, a timestamp and a coroutine scope, then on run() shows the advice only
 * when the activity's four dialog slots are each null or dismissed. The timestamp goes to the
 * "tunnel" preferences, and the scope goes to the settings button's launcher. The new dialog is
 * stored in updateDialog, so a second run while it is visible does nothing.
 */
package ai.zalvara.tunnel;

import ai.zalvara.vseti.R;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

/**
 * Shows the Private DNS advice dialog when the activity is active and no other dialog is
 * showing. The positive button, which opens the system Wireless Settings, is only added when
 * an activity can handle that intent.
 */
public final class PrivateDnsAdviceTask implements Runnable {

    public final MainActivity activity;
    public final long timestamp;
    /**
     * Not used by run() itself; it is only handed to IntentLauncher for the settings button.
     */
    public final kotlinx.coroutines.CoroutineScope callback;

    public PrivateDnsAdviceTask(final MainActivity activity, final long timestamp,
                                final kotlinx.coroutines.CoroutineScope callback) {
        this.activity = activity;
        this.timestamp = timestamp;
        this.callback = callback;
    }

    @Override
    public final void run() {
        final var activity = this.activity;
        if (activity.isActive()) {
            // Any showing dialog ends the run without writing the preference, so shownAt changes
            // only when the advice is actually shown.
            final var updateDialog = activity.updateDialog;
            if (updateDialog == null || !updateDialog.isShowing()) {
                final var confirmDialog = activity.confirmDialog;
                if (confirmDialog == null || !confirmDialog.isShowing()) {
                    final var errorDialog = activity.errorDialog;
                    if (errorDialog == null || !errorDialog.isShowing()) {
                        final var networkDialog = activity.networkDialog;
                        if (networkDialog == null || !networkDialog.isShowing()) {
                            // Record when the advice was shown.
                            final var prefs = activity.getSharedPreferences("tunnel", Context.MODE_PRIVATE);
                            prefs.edit().putLong("privateDnsAdvice.shownAt", timestamp).apply();
                            final var body = activity.getString(R.string.private_dns_advice_body);
                            final var builder = new AlertDialog.Builder(activity)
                                    .setTitle(R.string.private_dns_advice_title).setMessage(body)
                                    .setNeutralButton(R.string.private_dns_advice_mute, new MainDialogIndexListener(activity, 10))
                                    .setNegativeButton(R.string.private_dns_advice_ok, null);
                            final var settings = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                            // Without a handler for the intent, the dialog keeps only the mute and
                            // OK buttons.
                            if (settings.resolveActivity(activity.getPackageManager()) != null)
                                builder.setPositiveButton(R.string.private_dns_advice_settings,
                                        new IntentLauncher(callback, activity, settings, 0));
                            // The earlier updateDialog was checked above as null or not showing,
                            // so only a dismissed dialog is replaced here.
                            activity.updateDialog = builder.show();
                        }
                    }
                }
            }
        }
    }
}

package ai.zalvara.tunnel;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

/**
 * Dialog buttons of the main screen, chosen by id: 1 opens the support chat from an urgent notice,
 * 3 confirms leaving advanced mode (routing goes back), 6 starts the guided test (confirmed once,
 * it is not asked again), 7 turns notifications on, 10 mutes the Private DNS advice.
 */
public final class MainDialogIndexListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final int id;

    public MainDialogIndexListener(MainActivity activity, int id) {
        this.activity = activity;
        this.id = id;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (id) {
            case 1:
                ThemeUtils.openSupport(activity);
                break;
            case 3:
                activity.setAdvancedMode(false);
                break;
            case 6:
                activity.getSharedPreferences("sections", Context.MODE_PRIVATE).edit().putBoolean("race.confirmed", true).apply();
                activity.startGuidedTest();
                break;
            case 7:
                activity.startActivity(new Intent("android.settings.APP_NOTIFICATION_SETTINGS")
                        .putExtra("android.provider.extra.APP_PACKAGE", activity.getPackageName()));
                break;
            case 10:
                // Read by PrivateDnsAdviceCheck: a muted advice is never shown again.
                activity.getSharedPreferences("tunnel", Context.MODE_PRIVATE).edit().putBoolean("privateDnsAdvice.muted", true).apply();
                break;
            default:
                break;
        }
    }
}

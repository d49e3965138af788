/*
 * Thin static wrappers over Android framework calls. They create and look up the "tunnel" and
 * "update" notification channels, set two JobInfo constraints, start a foreground service and set
 * a menu item's content description.
 */
package ai.zalvara.tunnel;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.content.Context;
import android.content.Intent;
import android.view.MenuItem;

public abstract class NotificationHelper {
    public static NotificationChannel getTunnelChannel(NotificationManager manager) {
        // NotificationManager returns null here until a channel with this id has been created.
        return manager.getNotificationChannel("tunnel");
    }

    /**
     * Importance 2 is NotificationManager.IMPORTANCE_LOW, which the update channel below also
     * uses.
     */
    public static NotificationChannel createTunnelChannel(String str) {
        return new NotificationChannel("tunnel", str, 2);
    }

    public static NotificationChannel getUpdateChannel(NotificationManager manager) {
        return manager.getNotificationChannel("update");
    }

    public static NotificationChannel createUpdateChannel(String str) {
        return new NotificationChannel("update", str, 2);
    }

    public static NotificationChannel createChannel(String id, String name) {
        // Importance 3 is IMPORTANCE_DEFAULT, one level above the fixed tunnel and update
        // channels.
        return new NotificationChannel(id, name, 3);
    }

    public static void hideBadge(NotificationChannel c) {
        c.setShowBadge(false);
    }

    public static void ensureChannels() {
    }

    public static void configureStorageNotLow(JobInfo.Builder b, boolean v) {
        b.setRequiresStorageNotLow(v);
    }

    public static void configureBatteryNotLow(JobInfo.Builder b, boolean v) {
        b.setRequiresBatteryNotLow(v);
    }

    public static void startForegroundCompat(Context c, Intent intent) {
        // The started service must call startForeground soon after starting, or the system stops
        // it.
        c.startForegroundService(intent);
    }

    public static void setDescription(MenuItem item, String description) {
        item.setContentDescription(description);
    }
}

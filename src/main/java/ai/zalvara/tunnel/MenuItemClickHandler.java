/*
 * Routes taps on a popup menu to actions on the MainActivity, picking each action by the item's
 * numeric id. Ids 1 to 6 each run one action and return true to mark the tap as handled. Any other
 * id returns false. Id 4 uses the explain flag to choose between two things: a dialog that
 * explains notifications, or the system notification settings page for this app.
 */
package ai.zalvara.tunnel;

import ai.zalvara.vseti.R;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.MenuItem;
import android.widget.PopupMenu;

import kotlin.NoWhenBranchMatchedException;

public final class MenuItemClickHandler implements PopupMenu.OnMenuItemClickListener {
    public final MainActivity activity;
    /**
     * Chosen at construction and read only for item id 4, where it selects which notification
     * target the item opens.
     */
    public final boolean explain;

    public MenuItemClickHandler(MainActivity activity, boolean explain) {
        this.activity = activity;
        this.explain = explain;
    }

    @Override
    public final boolean onMenuItemClick(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        MainActivity mainActivity = this.activity;
        switch (itemId) {
            case 1:
                mainActivity.openAccount();
                return true;
            case 2:
                NetUtils.openFeedback(mainActivity);
                return true;
            case 3:
                ThemeUtils.openSupport(mainActivity);
                return true;
            case 4: {
                // The branch depends on the ordinal, so it follows the declaration order in
                // PanelTarget. Ordinal 0 shows the dialog, ordinal 1 opens the system settings,
                // and any other ordinal throws.
                int iOrdinal = (this.explain ? PanelTarget.EXPLAIN : PanelTarget.SETTINGS).ordinal();
                if (iOrdinal == 0) {
                    // A null negative listener still lets that button close the dialog without
                    // doing anything else.
                    new AlertDialog.Builder(mainActivity).setTitle(R.string.notifications_explain_title).setMessage(R.string.notifications_explain_body).setPositiveButton(R.string.notifications_explain_on, new MainDialogIndexListener(mainActivity, 7)).setNegativeButton(R.string.notifications_explain_later, null).show();
                } else {
                    if (iOrdinal != 1) {
                        throw new NoWhenBranchMatchedException();
                    }
                    // These are the platform's action and extra for a single app's notification
                    // settings. The package name selects this app's page.
                    mainActivity.startActivity(new Intent("android.settings.APP_NOTIFICATION_SETTINGS").putExtra("android.provider.extra.APP_PACKAGE", mainActivity.getPackageName()));
                }
                return true;
            }
            case 5:
                mainActivity.showServiceRequests();
                return true;
            case 6:
                mainActivity.showTransfer();
                return true;
            default:
                // Returning false for an unknown id lets the tap fall through to any other
                // handling of the menu.
                return false;
        }
    }
}

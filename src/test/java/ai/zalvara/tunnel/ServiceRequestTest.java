/*
 * Works the request-a-service flow through MainActivity: it opens the popup menu, picks the list
 * item, and drives the dialog that item shows. The dialog's ScrollView holds a LinearLayout whose
 * children are read by position. Child 0 toggles the routed-service list, 1 shows it, 2 is the
 * input, 3 is the send button, and the last child holds the send result. Sent requests appear as
 * rows in activity.requestRows, each with its text at child 0 and a remove control at child 1. The
 * test waits on these because sending and reloading finish after the click returns.
 */
package ai.zalvara.tunnel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ai.zalvara.tunnel.testing.TestHosts;
import ai.zalvara.tunnel.testing.Views;
import ai.zalvara.tunnel.testing.Waits;
import ai.zalvara.vseti.R;
import android.app.AlertDialog;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

/** Job 7: the routed services are listed, the "request a service" form sends, the list shows the request's status, a request is removed. */
@RunWith(RobolectricTestRunner.class)
public class ServiceRequestTest {
    @Before
    public void setUp() throws Exception {
        TestHosts.controlPlane();
        AccountStore.loadOrRefresh(RuntimeEnvironment.getApplication(), false);
    }

    @Test
    public void sendListAndRemoveARequest() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Opened from the overflow menu's "Requests list" item.
        Views.button(activity.getWindow().getDecorView(), activity.getString(R.string.menu)).performClick();
        // The item is found by id 5, and the title check confirms it is the list entry, so a
        // renumbered menu fails here.
        MenuItem item = ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(5);
        assertEquals(activity.getString(R.string.nav_list), item.getTitle().toString());
        // Calling the shadow's listener with the item stands in for a tap on the popup entry.
        shadowOf(ShadowPopupMenu.getLatestPopupMenu()).getOnMenuItemClickListener().onMenuItemClick(item);
        AlertDialog screen = ShadowAlertDialog.getLatestAlertDialog();
        LinearLayout form = (LinearLayout) ((ScrollView) shadowOf(screen).getView()).getChildAt(0);
        // The routed services are listed on demand: the stand-in's catalogue has three on and one off.
        TextView shared = (TextView) form.getChildAt(1);
        assertEquals(android.view.View.GONE, shared.getVisibility());
        form.getChildAt(0).performClick();
        assertEquals(android.view.View.VISIBLE, shared.getVisibility());
        // The names are joined by newlines in this order.
        assertEquals("Video\nSocial\nMusic", shared.getText().toString());
        EditText input = (EditText) form.getChildAt(2);
        Button send = (Button) form.getChildAt(3);
        // Waits until the list has finished loading with no rows and a blank status line. This
        // makes before 0, and the later waits are counted from it.
        Waits.until(() -> activity.requestRows.getChildCount() == 0 && activity.requestListStatus.getText().length() == 0, 20_000);
        int before = activity.requestRows.getChildCount();

        // An empty request is not sent and leaves the button on.
        input.setText("   ");
        send.performClick();
        // A blank input, here three spaces, is not sent, and the button stays enabled.
        assertTrue(send.isEnabled());

        input.setText("Maps");
        send.performClick();
        // The button coming back on is taken as the end of the send.
        Waits.until(() -> send.isEnabled(), 20_000);
        // The result text is read from the form's last child once the send has finished.
        TextView sent = (TextView) form.getChildAt(form.getChildCount() - 1);
        assertEquals(activity.getString(ai.zalvara.vseti.R.string.list_sent_queued), sent.getText().toString());
        // A successful send clears the input.
        assertEquals("", input.getText().toString());
        Waits.until(() -> activity.requestRows.getChildCount() == before + 1, 20_000);
        // The newest request is the last row in requestRows.
        LinearLayout row = (LinearLayout) activity.requestRows.getChildAt(activity.requestRows.getChildCount() - 1);
        // A row's text is the request name and its status on two lines, and a just-sent request
        // shows the new status.
        assertEquals("Maps\n" + activity.getString(ai.zalvara.vseti.R.string.list_status_new), ((TextView) row.getChildAt(0)).getText().toString());

        // Remove: the list reloads without it.
        row.getChildAt(1).performClick();
        // After the row's second child is tapped, the count dropping back to before shows that the
        // list reloaded without the request.
        Waits.until(() -> activity.requestRows.getChildCount() == before, 20_000);
    }
}

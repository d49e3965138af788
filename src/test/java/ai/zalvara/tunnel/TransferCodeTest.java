/*
 * Robolectric tests for MainActivity's transfer screen and for TransferCodeClickListener road
 * rows. openTransfer reaches the screen through the overflow menu, and collect gathers its labels
 * and input in view-tree order, so the last collected view serves as the status line. The tests
 * copy the own code to the clipboard, paste a code split by a line break, apply a code while the
 * control plane's front is refused, and switch the road to awg and back to auto while polling the
 * stored parameters.
 */
package ai.zalvara.tunnel;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import ai.zalvara.tunnel.testing.TestHosts;
import ai.zalvara.tunnel.testing.Views;
import ai.zalvara.tunnel.testing.Waits;
import ai.zalvara.vseti.R;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipboardManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import stubs.controlplane.ControlPlaneStub;

/** The transfer code (TransferCodeClickListener 2) and the road rows (0/1). */
@RunWith(RobolectricTestRunner.class)
public class TransferCodeTest {
    private Application app;
    private ControlPlaneStub controlPlane;

    @Before
    public void setUp() throws Exception {
        controlPlane = TestHosts.controlPlane();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void ownCodeIsCopiedAndAPastedCodeAppliesItsDoorsOnce() throws Exception {
        // Activation stores the signed /v1/doors share, which the screen offers as the own code.
        AccountStore.loadOrRefresh(app, false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog screen = openTransfer(activity);
        List<TextView> texts = new ArrayList<>();
        collect(screen.getWindow().getDecorView(), texts);
        // The own code is the label whose text starts with "VSETI1."; get() fails the test if
        // there is none.
        TextView own = texts.stream().filter(t -> t.getText().toString().startsWith("VSETI1.")).findFirst().get();
        own.performClick();
        // Clicking the label puts exactly its text on the clipboard, which the next step pastes
        // back.
        String code = app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString();
        assertEquals(own.getText().toString(), code);

        // Pasted (with a line break in it), the code applies its door; the same code again is not newer.
        EditText input = (EditText) texts.stream().filter(t -> t instanceof EditText).findFirst().get();
        // The status line is taken as the last label or input in tree order.
        TextView status = texts.get(texts.size() - 1);
        // Splitting the copied code after 20 characters with a newline checks that applying
        // tolerates the break.
        input.setText(code.substring(0, 20) + "\n" + code.substring(20));
        Views.button(screen.getWindow().getDecorView(), activity.getString(R.string.transfer_menu)).performClick();
        assertEquals(activity.getString(R.string.transfer_applied), status.getText().toString());
        assertEquals(1, Bootstrap.loadDoors(activity).size());
        // Applying the same code a second time reports transfer_older instead of transfer_applied.
        Views.button(screen.getWindow().getDecorView(), activity.getString(R.string.transfer_menu)).performClick();
        assertEquals(activity.getString(R.string.transfer_older), status.getText().toString());
    }

    @Test
    public void withTheControlPlaneUnreachableAPastedCodesDoorStillActivates() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog screen = openTransfer(activity);
        List<TextView> texts = new ArrayList<>();
        collect(screen.getWindow().getDecorView(), texts);
        // No activation runs first here: the code comes straight from
        // ControlPlaneStub.transferCode.
        texts.stream().filter(t -> t instanceof EditText).findFirst().get().setText(controlPlane.transferCode());
        Views.button(screen.getWindow().getDecorView(), activity.getString(R.string.transfer_menu)).performClick();
        assertEquals(activity.getString(R.string.transfer_applied), texts.get(texts.size() - 1).getText().toString());

        // The base URL's port is closed: the big button's activation goes through the code's door.
        controlPlane.refuseFront(true);
        try {
            activity.tunnelButton.performClick();
            // Stored parameters appearing marks a finished activation; the refusal is lifted in
            // finally even if this wait times out.
            Waits.until(() -> AccountStore.loadParams(app) != null, 30_000);
        } finally {
            controlPlane.refuseFront(false);
        }
    }

    @Test
    public void roadRowAsksForItsRoadAndTheAutoRowGoesBack() throws Exception {
        AccountStore.loadOrRefresh(app, false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The transport in use before any road row is pressed, which the auto row must restore.
        String auto = AccountStore.loadParams(app).endpoint().getTransport();
        View row = new View(activity);
        // The last argument is 0 for the specific-road row and 1 for the auto row; the change
        // lands in the background, so the stored transport is polled rather than read once.
        row.setOnClickListener(new TransferCodeClickListener(activity, new RoadEntry("awg", null), "awg", 0));
        row.performClick();
        Waits.until(() -> "awg".equals(AccountStore.loadParams(app).endpoint().getTransport()), 20_000);
        row.setOnClickListener(new TransferCodeClickListener(activity, new RoadEntry("auto", null), "auto", 1));
        row.performClick();
        Waits.until(() -> auto.equals(AccountStore.loadParams(app).endpoint().getTransport()), 20_000);
    }

    /** The overflow menu's transfer item; returns the transfer screen. */
    private static AlertDialog openTransfer(MainActivity activity) {
        Views.button(activity.getWindow().getDecorView(), activity.getString(R.string.menu)).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The item with id 6 is fired straight through the popup's click listener; the title check
        // below confirms it opened the transfer screen.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(6));
        AlertDialog screen = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.transfer_menu), shadowOf(screen).getTitle().toString());
        return screen;
    }

    private static void collect(View view, List<TextView> out) {
        // Buttons are TextViews too but are left out, so list indexes count only labels and
        // inputs; children are visited depth first, in order.
        if (view instanceof TextView && !(view instanceof android.widget.Button)) out.add((TextView) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }
}

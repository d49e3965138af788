/*
 * Robolectric tests that drive the main screen's tunnel button through the days check, the VPN
 * consent, a TunnelService start and the notification's Disconnect, plus the "try another" button
 * and a start that fails. Robolectric only records started services, so each test takes the
 * captured start intent from the shadow application and runs it by hand through a
 * ServiceController. Later deliveries to the same controller use rising start ids. The
 * pressTheButton helper prepares a paid account whose consent is already held, so a single click
 * yields the start intent. Every test that brings the tunnel up also stops it, because
 * TunnelService.isRunning is static.
 */
package ai.zalvara.tunnel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ai.zalvara.tunnel.testing.ShadowTunBuilder;
import ai.zalvara.tunnel.testing.TestHosts;
import ai.zalvara.tunnel.testing.Waits;
import ai.zalvara.vseti.R;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowVpnService;
import stubs.controlplane.ControlPlaneStub;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTunBuilder.class)
public class ConnectTest {
    private ControlPlaneStub controlPlane;
    private Application app;

    @Before
    public void setUp() throws Exception {
        // The stub comes first, before any activity is built, because the screen reads the app's
        // settings when it is created.
        controlPlane = TestHosts.controlPlane();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void buttonConnectsBehindTheDaysCheckAndTheNotificationDisconnects() throws Exception {
        // The disclosure was accepted on an earlier run (FirstRunTest walks it).
        app.getSharedPreferences("disclosure", 0).edit().putString("acceptedVersion", "2026-10-22").commit();
        // setup() runs create, start and resume; with the disclosure version already stored, no
        // disclosure dialog opens.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // Back at the front, the days step activates the install and, with no days, shows its prompt.
        String account = app.getString(ai.zalvara.vseti.R.string.account);
        // Matching the title, not just checking for a dialog, matters because the latest dialog
        // may still be an earlier one while the account step runs in the background.
        Waits.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && account.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())), 20_000);
        // Dismissed so that the next dialog found by title is the button's own prompt.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        // An unpaid account: the button shows the no-days prompt.
        activity.tunnelButton.performClick();
        String noDays = app.getString(ai.zalvara.vseti.R.string.account_days_none);
        Waits.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && noDays.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())), 20_000);
        // Kept so it can be dismissed after days are granted, before the second click.
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        // An unpaid click must not reach the service at all: nothing is queued.
        assertEquals(null, shadowOf(app).getNextStartedService());

        // With days granted, the button starts the tunnel service.
        controlPlane.grantDays(AccountStore.loadParams(activity).getInstallId(), 30);
        prompt.dismiss();
        activity.tunnelButton.performClick();
        // The VPN consent is asked with request code 1; given, the tunnel starts.
        Waits.until(() -> shadowOf(activity).peekNextStartedActivityForResult() != null, 20_000);
        org.robolectric.shadows.ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1, consent.requestCode);
        // Feeding RESULT_OK back through the activity stands for the user accepting the system VPN
        // dialog, which is what lets the start intent be sent.
        shadowOf(activity).receiveResult(consent.intent, android.app.Activity.RESULT_OK, null);
        Waits.until(() -> shadowOf(app).peekNextStartedService() != null, 20_000);
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(TunnelService.ACTION_START, start.getAction());

        // Built from the captured intent so the service sees the same ACTION_START the screen
        // sent; startCommand(0, 1) passes no flags and start id 1.
        ServiceController<TunnelService> service = Robolectric.buildService(TunnelService.class, start).create();
        service.startCommand(0, 1);
        Waits.until(TunnelService::isRunning, 20_000);
        // The descriptor comes from ShadowTunBuilder's establish, so a non-null value shows the
        // interface was set up.
        assertNotNull(service.get().getTunDescriptor());
        Waits.until(() -> notificationText().equals(app.getString(ai.zalvara.vseti.R.string.notif_on)), 20_000);
        // The status view is read only after refreshUi redraws it from the now-running service.
        activity.refreshUi();
        // The status may carry detail after " · ", so only the first part, the state word, is
        // compared; for example, "On · 30 days" gives "On".
        assertEquals(app.getString(ai.zalvara.vseti.R.string.state_on), activity.statusView.getText().toString().split(" · ")[0]);

        // The notification's Disconnect action stops it.
        Notification shown = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1);
        // The first action on notification 1 is taken as Disconnect; its PendingIntent's saved
        // intent is replayed below exactly as the system would deliver it.
        Intent stop = shadowOf(shown.actions[0].actionIntent).getSavedIntent();
        // Start id 2 follows the first start's id 1 on the same service instance.
        service.withIntent(stop).startCommand(0, 2);
        Waits.until(() -> !TunnelService.isRunning(), 20_000);
        // The stop reason recorded by Status must name a user stop, not a failure.
        assertTrue(Status.INSTANCE.stopReason(app).contains("user stop"));
    }

    /** A paid account whose VPN consent is held: the big button sends the start at once. */
    private MainActivity pressTheButton() throws Exception {
        // Marks the disclosure as accepted so the screen goes straight to the main view.
        app.getSharedPreferences("disclosure", 0).edit().putString("acceptedVersion", "2026-10-22").commit();
        // Activation is done up front so an install id exists before days can be granted to it.
        Provisioning.INSTANCE.ensure(app, false, ControlPlaneClient.fromBuildConfig());
        controlPlane.grantDays(AccountStore.loadParams(app).getInstallId(), 30);
        // A null prepare result means VpnService.prepare reports consent already held, so no
        // consent activity is started and the click goes straight to the service.
        ShadowVpnService.setPrepareResult(null);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.tunnelButton.performClick();
        Waits.until(() -> shadowOf(app).peekNextStartedService() != null, 20_000);
        return activity;
    }

    @Test
    public void tryAnotherIsOfferedWhileConnectedAndOneTapStopsForIt() throws Exception {
        MainActivity activity = pressTheButton();
        ServiceController<TunnelService> service = Robolectric.buildService(TunnelService.class, shadowOf(app).getNextStartedService()).create();
        service.startCommand(0, 1);
        Waits.until(TunnelService::isRunning, 20_000);
        activity.refreshUi();
        // Just after the start, the offer is still hidden.
        assertEquals(View.GONE, activity.tryAnotherButton.getVisibility());
        // As on the TV: offered once the start is OFFER_AFTER_MS old.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(LineInfo.OFFER_AFTER_MS));
        // The main looper's clock has moved by OFFER_AFTER_MS, and refreshUi re-evaluates the
        // offer against it.
        activity.refreshUi();
        assertEquals(View.VISIBLE, activity.tryAnotherButton.getVisibility());
        // The label may carry a prefix, so only its ending is checked.
        assertTrue(activity.tryAnotherButton.getText().toString().endsWith(app.getString(R.string.try_another_action)));

        activity.tryAnotherButton.performClick();
        Waits.until(() -> shadowOf(app).peekNextStartedService() != null, 20_000);
        // The click sends a start carrying stopOrigin "again", which marks the stop as made in
        // order to try another line.
        assertEquals("again", shadowOf(app).getNextStartedService().getStringExtra("stopOrigin"));
        assertEquals(app.getString(R.string.try_another_busy), activity.tryAnotherButton.getText().toString());
        // While that stop is pending, the button shows the busy text and is disabled, so a second
        // tap cannot send another.
        assertFalse(activity.tryAnotherButton.isEnabled());
        // Stops the service so the static running flag does not leak into the next test.
        service.withIntent(new Intent(app, TunnelService.class).setAction(TunnelService.ACTION_STOP)).startCommand(0, 2);
        Waits.until(() -> !TunnelService.isRunning(), 20_000);
    }

    @Test
    public void aStartThatFailsShowsTheFailure() throws Exception {
        MainActivity activity = pressTheButton();
        // Until the service reports, the button shows the waiting state.
        assertEquals(app.getString(R.string.state_wait), activity.tunnelButton.getText().toString());
        // Another app holds the VPN slot: the bring-up fails.
        ShadowTunBuilder.slotTaken = true;
        Robolectric.buildService(TunnelService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // lastError is polled rather than isRunning, since a failed bring-up never reaches
        // running.
        Waits.until(() -> Status.INSTANCE.lastError(app) != null, 20_000);
        activity.refreshUi();
        // The failure is shown as the failed state followed by the generic detail after " · ".
        assertEquals(app.getString(R.string.state_failed) + " · " + app.getString(R.string.failed_detail), activity.statusView.getText().toString());
    }

    private String notificationText() {
        Notification shown = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1);
        // Returns "" when notification 1 is absent, so the polling equals() in the wait never
        // meets null.
        return shown == null ? "" : String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TEXT));
    }
}

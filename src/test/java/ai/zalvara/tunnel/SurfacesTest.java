/*
 * Checks the quick-settings tile, the home-screen widget, the menu's widget help, and the restore
 * on boot. Surfaces only record a start or stop intent under Robolectric, so run() replays each
 * intent on one lazily built TunnelService and waits for the static running flag to match.
 * withDays activates the install and grants 30 days, which the tile and widget need before they
 * start anything; without days, or without VPN consent, they open MainActivity instead. tearDown
 * stops any session left running, because isRunning is static and would leak into the next test.
 */
package ai.zalvara.tunnel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ai.zalvara.tunnel.testing.ShadowTunBuilder;
import ai.zalvara.tunnel.testing.TestHosts;
import ai.zalvara.tunnel.testing.Views;
import ai.zalvara.tunnel.testing.Waits;
import ai.zalvara.vseti.R;
import android.app.Application;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.service.quicksettings.IQSService;
import android.service.quicksettings.Tile;
import android.widget.TextView;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.util.ReflectionHelpers;
import stubs.controlplane.ControlPlaneStub;

/** The quick-settings tile, the home-screen widget and the boot restore. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTunBuilder.class)
public class SurfacesTest {
    private Application app;
    /**
     * Built on the first run() call and reused afterwards, so the start and the stop reach the
     * same service.
     */
    private ServiceController<TunnelService> service;
    private ControlPlaneStub controlPlane;

    @Before
    public void setUp() throws Exception {
        controlPlane = TestHosts.controlPlane();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() throws Exception {
        // Leaves no session behind for the next test (TunnelService.isRunning is static).
        if (TunnelService.isRunning()) {
            // Stops through the service's own ACTION_STOP path, then waits for the static flag to
            // clear.
            service.withIntent(new Intent(app, TunnelService.class).setAction(TunnelService.ACTION_STOP)).startCommand(0, 9);
            Waits.until(() -> !TunnelService.isRunning(), 20_000);
        }
    }

    /** Runs the intent a surface sent on the service and waits until the session is up or down. */
    private void run(Intent intent, boolean up) throws Exception {
        // The first intent both builds the service and is delivered to it; later calls only
        // deliver.
        if (service == null) service = Robolectric.buildService(TunnelService.class, intent).create();
        service.withIntent(intent).startCommand(0, 1);
        Waits.until(() -> TunnelService.isRunning() == up, 20_000);
    }

    /** Activates this install and gives its account 30 days: the tile and the widget start only with days. */
    private void withDays() {
        AccountStore.loadOrRefresh(app, false);
        // grantDays acts on the stub for this install id; the second load, with true, brings the
        // 30 days into the app's account.
        controlPlane.grantDays(AccountStore.loadParams(app).getInstallId(), 30);
        AccountStore.loadOrRefresh(app, true);
    }

    @Test
    public void tileShowsTheStateAndItsTapStartsAndStops() throws Exception {
        // A null prepare result means VpnService.prepare reports that consent is already held.
        ShadowVpnService.setPrepareResult(null);
        withDays();
        TunnelTileService tileService = Robolectric.setupService(TunnelTileService.class);
        // onStartListening is what reads the current state into the tile, so it is called again
        // after each change.
        tileService.onStartListening();
        Tile tile = tileService.getQsTile();
        assertEquals(Tile.STATE_INACTIVE, tile.getState());
        assertEquals(app.getString(R.string.state_off), tile.getLabel().toString());

        tileService.onClick();
        // The tap only records a start; run() then delivers it and waits for the session.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(TunnelService.ACTION_START, start.getAction());
        run(start, true);
        tileService.onStartListening();
        assertEquals(Tile.STATE_ACTIVE, tile.getState());

        tileService.onClick();
        Intent stop = shadowOf(app).getNextStartedService();
        assertEquals(TunnelService.ACTION_STOP, stop.getAction());
        run(stop, false);
        tileService.onStartListening();
        assertEquals(Tile.STATE_INACTIVE, tile.getState());
        // The stop reason records that the tile stopped the session.
        assertTrue(Status.INSTANCE.stopReason(app).contains("tile"));
    }

    @Test
    public void withoutDaysTheTileAndTheWidgetOpenTheAppInsteadOfStarting() throws Exception {
        ShadowVpnService.setPrepareResult(null);
        AccountStore.loadOrRefresh(app, false);
        TunnelTileService tileService = Robolectric.setupService(TunnelTileService.class);
        PendingIntent[] opened = new PendingIntent[1];
        // The tile opens activities through mService; the proxy keeps the PendingIntent passed to
        // startActivity (argument 1) and returns null for every call.
        ReflectionHelpers.setField(tileService, "mService", java.lang.reflect.Proxy.newProxyInstance(IQSService.class.getClassLoader(),
                new Class<?>[]{IQSService.class}, (proxy, method, args) -> {
                    if (method.getName().equals("startActivity")) opened[0] = (PendingIntent) args[1];
                    return null;
                }));
        tileService.onClick();
        assertEquals(MainActivity.class.getName(), shadowOf(opened[0]).getSavedIntent().getComponent().getClassName());

        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // The widget's tap, with no days, starts MainActivity and no service.
        widgets.getViewFor(widgets.createWidget(TunnelWidgetProvider.class, R.layout.tunnel_widget)).performClick();
        Waits.until(() -> shadowOf(app).peekNextStartedActivity() != null, 5_000);
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void theMenusWidgetItemShowsTheWidgetHelpPictures() throws Exception {
        // Marks the disclosure as accepted so the first-run dialog does not show, leaving the help
        // dialog as the latest one.
        app.getSharedPreferences("disclosure", 0).edit().putString("acceptedVersion", "2026-10-22").commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Views.button(activity.getWindow().getDecorView(), activity.getString(R.string.menu)).performClick();
        android.widget.PopupMenu menu = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu();
        // Item 2 is the widget help; its listener is called directly instead of clicking the
        // popup.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(2));
        android.app.AlertDialog help = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.widget_info), shadowOf(help).getTitle().toString());
        HelpOverlayView pictures = (HelpOverlayView) shadowOf(help).getView();
        // The help view's icon shows the picture of the widget in its on state.
        assertEquals(R.drawable.widget_help_on, shadowOf(pictures.icon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void widgetShowsTheStateAndItsTapAsksConsentThenStarts() throws Exception {
        withDays();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int id = widgets.createWidget(TunnelWidgetProvider.class, R.layout.tunnel_widget);
        TextView shown = (TextView) widgets.getViewFor(id);
        // Off, the widget reads "go online" on a grey background.
        assertEquals(app.getString(R.string.state_go_online), shown.getText().toString());
        assertEquals(TunnelState.Companion.getGREY(), ((ColorDrawable) shown.getBackground()).getColor());

        // Without the VPN consent a tap opens the app to ask for it and starts nothing.
        shown.performClick();
        Waits.until(() -> shadowOf(app).peekNextStartedActivity() != null, 5_000);
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedService());

        // With consent held, the same tap records ACTION_START.
        ShadowVpnService.setPrepareResult(null);
        shown.performClick();
        Waits.until(() -> shadowOf(app).peekNextStartedService() != null, 5_000);
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(TunnelService.ACTION_START, start.getAction());
        run(start, true);
        // The widget is redrawn as the state changes, up to the link coming up: "On", in green.
        Waits.until(() -> ((TextView) widgets.getViewFor(id)).getText().toString()
                .equals(app.getString(R.string.state_on)), 20_000);
        assertEquals(TunnelState.Companion.getGREEN(), ((ColorDrawable) widgets.getViewFor(id).getBackground()).getColor());
    }

    @Test
    public void bootRestartsTheTunnelOnlyWhenItWasOnAndConsentHolds() throws Exception {
        ShadowVpnService.setPrepareResult(null);
        // Case one: the remembered intent is off, so boot logs "stay off" and starts nothing.
        Status.INSTANCE.rememberIntent(app, false);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Waits.until(() -> Status.INSTANCE.lastRestore(app) != null, 5_000);
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(Status.INSTANCE.lastRestore(app).endsWith("boot: intent off, consent held \u2192 stay off"));

        // Meant to be on, but the consent was withdrawn: still nothing starts.
        Status.INSTANCE.rememberIntent(app, true);
        // A non-null prepare result means the consent is missing, so even an intent of on starts
        // nothing.
        ShadowVpnService.setPrepareResult(new Intent());
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Waits.until(() -> Status.INSTANCE.lastRestore(app).contains("missing"), 5_000);
        assertNull(shadowOf(app).getNextStartedService());

        // Case three: the intent is on and consent is held, so boot starts the service and logs
        // "start".
        ShadowVpnService.setPrepareResult(null);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Waits.until(() -> shadowOf(app).peekNextStartedService() != null, 5_000);
        assertEquals(TunnelService.ACTION_START, shadowOf(app).getNextStartedService().getAction());
        assertTrue(Status.INSTANCE.lastRestore(app).endsWith("\u2192 start"));
    }
}

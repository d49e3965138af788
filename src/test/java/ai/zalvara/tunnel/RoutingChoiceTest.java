package ai.zalvara.tunnel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ai.zalvara.tunnel.testing.ShadowTunBuilder;
import ai.zalvara.tunnel.testing.TestHosts;
import ai.zalvara.tunnel.testing.Views;
import ai.zalvara.tunnel.testing.Waits;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import java.time.Duration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 5 and 6: routing mode, road and region choices restart the tunnel on the new profile. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTunBuilder.class)
public class RoutingChoiceTest {
    private Application app;
    private ServiceController<TunnelService> service;

    @Before
    public void setUp() throws Exception {
        TestHosts.controlPlane();
        app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(TunnelService.class, new Intent(app, TunnelService.class).setAction(TunnelService.ACTION_START)).create();
        service.startCommand(0, 1);
        Waits.until(TunnelService::isRunning, 20_000);
    }

    @After
    public void tearDown() {
        service.destroy();
    }

    /**
     * Waits until the choice is stored ([settled]) and has sent its RESTART, runs the last RESTART
     * sent, then waits for the tunnel to be up again.
     */
    private Intent followRestart(java.util.function.BooleanSupplier settled) throws Exception {
        Waits.until(() -> settled.getAsBoolean() && shadowOf(app).peekNextStartedService() != null, 20_000);
        Intent restart = null;
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) restart = next;
        assertEquals(TunnelService.ACTION_RESTART, restart.getAction());
        ShadowTunBuilder.lastRoutes = java.util.Collections.emptyList();
        service.withIntent(restart).startCommand(0, 2);
        Waits.until(() -> TunnelService.isRunning() && !ShadowTunBuilder.lastRoutes.isEmpty(), 20_000);
        return restart;
    }

    private boolean routing(String mode) {
        return mode.equals(AccountStore.loadParams(app).getCircleScope());
    }

    private boolean transport(String road) {
        return road.equals(Provisioning.INSTANCE.current(app).endpoint().getTransport());
    }

    @Test
    public void allTrafficAndBackChangeTheProfileTheEngineRuns() throws Exception {
        assertTrue(ShadowTunBuilder.lastRoutes.contains("198.18.0.0/15"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // "All traffic" explains itself first; confirmed, the tunnel restarts on the all-traffic template.
        new MainActivityAction(activity, 15).invoke();
        AlertDialog explain = ShadowAlertDialog.getLatestAlertDialog();
        explain.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("profile:routing", followRestart(() -> routing("all")).getStringExtra("reason"));
        // The all-traffic profile passed the guard and the engine opened the TUN on it: the exit's /32 is routed.
        assertTrue(ShadowTunBuilder.lastRoutes.contains("127.0.0.1/32"));
        assertTrue(activity.getSharedPreferences("tunnel", 0).getBoolean("ui.allTrafficExplained", false));

        // Leaving advanced mode while "all" runs asks first; confirmed, routing goes back to the listed services.
        Waits.until(() -> activity.profile != null && "all".equals(activity.profile.getCircleScope()), 20_000);
        new MainActivityAction(activity, 10).invoke();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertFalse(activity.advancedEnabled);
        assertEquals("profile:routing", followRestart(() -> routing("list")).getStringExtra("reason"));
        assertTrue(ShadowTunBuilder.lastRoutes.contains("198.18.0.0/15"));
    }

    @Test
    public void regionRoadAndAutoEachRestartOnTheChosenPath() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // The region with an awg exit (every exit of the stand-in is on 127.0.0.1, where tuic cannot run).
        TestHosts.installAwg();
        activity.chooseRegion("de");
        followRestart(() -> transport("awg"));

        // A manual road: ssh, on the exit that has it.
        new MainActivityAction(activity, 13).invoke();
        assertTrue(activity.getSharedPreferences("sections", 0).getBoolean("picker.manual", false));
        activity.launchCodeRequest(null, "ssh");
        followRestart(() -> transport("ssh"));

        // Back to auto: the road wish goes and the region's exit returns.
        new MainActivityAction(activity, 12).invoke();
        followRestart(() -> transport("awg"));
        assertFalse(activity.getSharedPreferences("sections", 0).getBoolean("picker.manual", true));
    }

    /**
     * Through the screen: the advanced section and mode open the choices; a region chip, and with a
     * manual path a road row, restart on them; a road the region lacks raises the region banner,
     * which a tap hides for good, also past a later choice.
     */
    @Test
    public void advancedSectionChipsRoadRowsAndTheRegionBanner() throws Exception {
        TestHosts.installAwg();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        assertEquals(View.GONE, activity.advancedSection.getVisibility());
        Views.button(root, "Advanced").performClick();
        assertEquals(View.VISIBLE, activity.advancedSection.getVisibility());
        assertEquals(View.GONE, activity.choices.getVisibility());
        Views.button(root, "Advanced mode: off").performClick();
        assertEquals(View.VISIBLE, activity.choices.getVisibility());

        Views.button(root, "de").performClick();
        followRestart(() -> transport("awg"));
        assertEquals(View.GONE, activity.roadRows.getVisibility());
        Views.button(root, "Choose the road").performClick();
        assertEquals(View.VISIBLE, activity.roadRows.getVisibility());
        Views.button(root, "ssh").performClick();
        followRestart(() -> transport("ssh"));

        // The stand-in has no ssh exit in "de".
        Waits.until(() -> activity.regionBanner.getVisibility() == View.VISIBLE, 20_000);
        activity.regionBanner.performClick();
        assertEquals(View.GONE, activity.regionBanner.getVisibility());
        // It stays away through the speed watch's ticks and the screen's redraw each second,
        // and when a choice brings a set that no longer names the region.
        staysHidden(activity);
        Views.button(root, "Automatic path").performClick();
        followRestart(() -> transport("awg"));
        staysHidden(activity);
    }

    private static void staysHidden(MainActivity activity) throws InterruptedException {
        for (int i = 0; i < 5; i++) {
            Thread.sleep(500);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertEquals(View.GONE, activity.regionBanner.getVisibility());
        }
    }
}

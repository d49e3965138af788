package ai.zalvara.tunnel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ai.zalvara.tunnel.testing.ShadowTunBuilder;
import ai.zalvara.tunnel.testing.TestHosts;
import ai.zalvara.tunnel.testing.Waits;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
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

    /** Waits for the RESTART the choice sends and runs it, then for the tunnel to be up again. */
    private Intent followRestart() throws Exception {
        Waits.until(() -> shadowOf(app).peekNextStartedService() != null, 20_000);
        Intent restart = shadowOf(app).getNextStartedService();
        assertEquals(TunnelService.ACTION_RESTART, restart.getAction());
        ShadowTunBuilder.lastRoutes = java.util.Collections.emptyList();
        service.withIntent(restart).startCommand(0, 2);
        Waits.until(() -> TunnelService.isRunning() && !ShadowTunBuilder.lastRoutes.isEmpty(), 20_000);
        return restart;
    }

    @Test
    public void allTrafficAndBackChangeTheProfileTheEngineRuns() throws Exception {
        assertTrue(ShadowTunBuilder.lastRoutes.contains("198.18.0.0/15"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // "All traffic" explains itself first; confirmed, the tunnel restarts on the all-traffic template.
        new MainActivityAction(activity, 15).invoke();
        AlertDialog explain = ShadowAlertDialog.getLatestAlertDialog();
        explain.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("profile:routing", followRestart().getStringExtra("reason"));
        assertEquals("all", AccountStore.loadParams(app).getCircleScope());
        // The all-traffic profile passed the guard and the engine opened the TUN on it: the exit's /32 is routed.
        assertTrue(ShadowTunBuilder.lastRoutes.contains("127.0.0.1/32"));
        assertTrue(activity.getSharedPreferences("tunnel", 0).getBoolean("ui.allTrafficExplained", false));

        // Back to the listed services (a later restart of the first switch, if any, is dropped first).
        Waits.until(() -> shadowOf(app).getNextStartedService() == null, 20_000);
        new MainActivityAction(activity, 14).invoke();
        Waits.until(() -> "list".equals(AccountStore.loadParams(app).getCircleScope()), 20_000);
        assertEquals("profile:routing", followRestart().getStringExtra("reason"));
        assertEquals("list", AccountStore.loadParams(app).getCircleScope());
        assertTrue(ShadowTunBuilder.lastRoutes.contains("198.18.0.0/15"));
    }

    @Test
    public void regionRoadAndAutoEachRestartOnTheChosenPath() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // The region with an awg exit (every exit of the stand-in is on 127.0.0.1, where tuic cannot run).
        Start.installAwg();
        activity.chooseRegion("de");
        followRestart();
        assertEquals("awg", Provisioning.INSTANCE.current(app).endpoint().getTransport());

        // A manual road: ssh, on the exit that has it.
        new MainActivityAction(activity, 13).invoke();
        assertTrue(activity.getSharedPreferences("sections", 0).getBoolean("picker.manual", false));
        activity.launchCodeRequest(null, "ssh");
        followRestart();
        assertEquals("ssh", Provisioning.INSTANCE.current(app).endpoint().getTransport());

        // Back to auto: the road wish goes and the region's exit returns.
        new MainActivityAction(activity, 12).invoke();
        followRestart();
        assertFalse(activity.getSharedPreferences("sections", 0).getBoolean("picker.manual", true));
        assertEquals("awg", Provisioning.INSTANCE.current(app).endpoint().getTransport());
    }
}

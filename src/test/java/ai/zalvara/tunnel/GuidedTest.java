package ai.zalvara.tunnel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ai.zalvara.tunnel.testing.ShadowTunBuilder;
import ai.zalvara.tunnel.testing.TestHosts;
import ai.zalvara.tunnel.testing.Views;
import ai.zalvara.tunnel.testing.Waits;
import ai.zalvara.vseti.R;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.json.JSONObject;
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
import stubs.controlplane.ControlPlaneStub;

/**
 * The guided test end to end: its button and the confirm's Start, the race over the stand-in's
 * exits (all on 127.0.0.1: ams-1 ssh, the exit in use; fra-1 awg; hel-1 tuic), each candidate
 * probed by ProbeService, the race dialog, the winner adopted with a restart, the baseline kept, a cancel.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTunBuilder.class)
public class GuidedTest {
    private ControlPlaneStub controlPlane;
    private Application app;
    private ServiceController<TunnelService> tunnel;
    private MainActivity activity;
    private int probes;
    private final List<Intent> otherStarts = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        controlPlane = TestHosts.controlPlane();
        app = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Activated, with days, and the tunnel up on the exit it was given (ams-1, ssh).
        activity.fetchAccessToken();
        controlPlane.grantDays(AccountStore.loadParams(app).getInstallId(), 30);
        tunnel = Robolectric.buildService(TunnelService.class,
                new Intent(app, TunnelService.class).setAction(TunnelService.ACTION_START)).create();
        tunnel.startCommand(0, 1);
        Waits.until(TunnelService::isRunning, 20_000);
        assertEquals("ssh", AccountStore.loadParams(app).primaryEndpoint().transport);
        while (shadowOf(app).getNextStartedService() != null) {
            // Drops what the bring-up started.
        }
    }

    @After
    public void tearDown() throws Exception {
        // The stand-in keeps this device's install across tests: its road goes back to ssh, and the
        // tunnel stops, so no running state outlives the test.
        AccountStore.INSTANCE.applyRoadChoice(app, "ssh", null);
        tunnel.withIntent(new Intent(app, TunnelService.class).setAction(TunnelService.ACTION_STOP)).startCommand(0, 9);
        Waits.until(() -> !TunnelService.isRunning(), 20_000);
        for (String exit : new String[]{"ams-1", "fra-1", "hel-1"}) {
            controlPlane.slowExit(exit, 0);
            controlPlane.refuseExit(exit, false);
        }
    }

    @Test
    public void raceAdoptsTheFastestRoadAndRestartsOnIt() throws Exception {
        controlPlane.slowExit("ams-1", 200);
        controlPlane.refuseExit("fra-1", true);

        startFromItsButton();
        runUntil(() -> finished(), 120_000);

        JSONObject progress = LaunchRegistry.guidedProgress(activity);
        assertEquals("tuic", progress.getString("adopted"));
        assertEquals(3, progress.getJSONArray("results").length());
        assertEquals(3, probes);
        // The dialog lists each candidate with its result and names the winner.
        // (Every exit is on 127.0.0.1, so the rows name the region of the last one, ams-2's nl.)
        String[] rows = dialogRows().split("\n");
        assertTrue(rows[0], rows[0].startsWith("SSH · ") && rows[0].endsWith(" KB/s"));
        assertTrue(rows[1], rows[1].startsWith("AWG · ") && rows[1].endsWith(app.getString(R.string.race_did_not_carry)));
        assertTrue(rows[2], rows[2].startsWith("TUIC · ") && rows[2].endsWith(" KB/s"));
        assertEquals(app.getString(R.string.race_adopted, "TUIC"), activity.raceDialog.summary.getText().toString());
        // Adopted: the road is stored and the tunnel restarts on it.
        assertEquals("tuic", AccountStore.loadParams(app).primaryEndpoint().transport);
        runUntil(() -> otherStarts.stream().anyMatch(i -> TunnelService.ACTION_RESTART.equals(i.getAction())), 20_000);
        assertFalse(tunnel.get().getTestMode());

        // Close: the record is cleared and the dialog goes.
        activity.raceDialog.action.performClick();
        assertNull(activity.getSharedPreferences("tunnel", 0).getString("guided.progress", null));
        assertNull(activity.raceDialog.dialog);
    }

    @Test
    public void raceKeepsTheBaselineWhenNoOtherRoadCarries() throws Exception {
        controlPlane.refuseExit("fra-1", true);
        controlPlane.refuseExit("hel-1", true);

        startFromItsButton();
        runUntil(() -> finished(), 120_000);

        JSONObject progress = LaunchRegistry.guidedProgress(activity);
        assertTrue(progress.isNull("adopted"));
        assertEquals(app.getString(R.string.race_kept), activity.raceDialog.summary.getText().toString());
        assertEquals("ssh", AccountStore.loadParams(app).primaryEndpoint().transport);
        assertFalse(otherStarts.stream().anyMatch(i -> TunnelService.ACTION_RESTART.equals(i.getAction())));
    }

    @Test
    public void cancelEndsTheRaceWithNoChange() throws Exception {
        // The baseline is slow, so its probe is still running when Cancel is pressed.
        controlPlane.slowExit("ams-1", 100);

        startFromItsButton();
        runUntil(() -> probes == 1, 30_000);
        assertEquals(app.getString(R.string.race_cancel), activity.raceDialog.action.getText().toString());
        activity.raceDialog.action.performClick();
        assertTrue(activity.getSharedPreferences("tunnel", 0).getBoolean("guided.cancel", false));
        runUntil(() -> !tunnel.get().getTestMode(), 60_000);

        // The faster tuic road was never raced, and nothing was adopted.
        assertEquals(1, probes);
        assertEquals("ssh", AccountStore.loadParams(app).primaryEndpoint().transport);
        assertNull(activity.raceDialog);
    }

    /** The guided test's button among the advanced choices, then the confirm's Start. */
    private void startFromItsButton() {
        View root = activity.getWindow().getDecorView();
        Views.button(root, "Advanced").performClick();
        Views.button(root, "Advanced mode: off").performClick();
        Views.button(root, app.getString(R.string.race_title)).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSharedPreferences("sections", 0).getBoolean("race.confirmed", false));
        Intent guided = shadowOf(app).getNextStartedService();
        assertEquals(TunnelService.ACTION_GUIDED, guided.getAction());
        tunnel.withIntent(guided).startCommand(0, 2);
    }

    private boolean finished() {
        JSONObject progress = LaunchRegistry.guidedProgress(activity);
        return progress != null && progress.optBoolean("finished") && !tunnel.get().getTestMode();
    }

    private String dialogRows() {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < activity.raceDialog.rows.getChildCount(); i++) {
            text.append(((TextView) activity.raceDialog.rows.getChildAt(i)).getText()).append('\n');
        }
        return text.toString();
    }

    /**
     * Acts as the system while the race runs: each ProbeService start runs in this process (its
     * kill of the process is only recorded), other starts are kept, and the screen's clock moves so
     * the dialog refills.
     */
    private void runUntil(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        Waits.until(() -> {
            for (Intent next = shadowOf(app).getNextStartedService(); next != null; next = shadowOf(app).getNextStartedService()) {
                if (next.getComponent() != null && next.getComponent().getClassName().equals(ProbeService.class.getName())) {
                    probes++;
                    Robolectric.buildService(ProbeService.class, next).create().startCommand(0, probes);
                } else {
                    otherStarts.add(next);
                }
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return condition.getAsBoolean();
        }, timeoutMs);
    }
}

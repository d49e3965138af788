/*
 * Drives a running TunnelService and the phone and TV screens under Robolectric, against the
 * ControlPlaneStub, through four cases: the phone's speed check and its verdict, the TV's cancel
 * of a running check, the wrong-place status when the vantage answer is false, and the speed watch
 * switching paths after slow windows. setUp starts the service once per test and waits until the
 * static TunnelService.isRunning reads true. Robolectric records the services an activity starts
 * rather than running them, so deliverNextCommand takes each recorded intent and replays it on
 * that same service.
 */
package ai.zalvara.tunnel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ai.zalvara.tunnel.testing.ShadowTunBuilder;
import ai.zalvara.tunnel.testing.TestHosts;
import ai.zalvara.tunnel.testing.Views;
import ai.zalvara.tunnel.testing.Waits;
import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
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
import org.robolectric.shadows.ShadowSystemClock;
import stubs.controlplane.ControlPlaneStub;

/**
 * Jobs 8, 10 and 3: the speed check (phone and TV, cancel), the vantage check's wrong place, and the
 * speed watch moving off a slow path. The stand-in serves its speed-test download over https, with
 * a certificate the tests trust.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTunBuilder.class)
public class SpeedCheckTest {
    /**
     * The control plane the tests talk to; tearDown resets its vantage answer so a value set by
     * one test does not carry into the next.
     */
    private ControlPlaneStub controlPlane;
    private Application app;
    /**
     * The one service controller per test; deliverNextCommand replays commands on it rather than
     * building a second service.
     */
    private ServiceController<TunnelService> service;

    @Before
    public void setUp() throws Exception {
        controlPlane = TestHosts.controlPlane();
        app = RuntimeEnvironment.getApplication();
        // create() runs onCreate only; the startCommand below delivers ACTION_START, and the wait
        // then allows up to 20 s for the session to come up.
        service = Robolectric.buildService(TunnelService.class, new Intent(app, TunnelService.class).setAction(TunnelService.ACTION_START)).create();
        service.startCommand(0, 1);
        Waits.until(TunnelService::isRunning, 20_000);
    }

    @After
    public void tearDown() {
        // Setting null clears the false that the wrong-place test sets, before the service is torn
        // down.
        controlPlane.setVantageOurs(null);
        service.destroy();
    }

    /**
     * Pops the next intent recorded by startService, checks that it carries the expected action,
     * and then runs it on the live service; if nothing was started, getNextStartedService gives
     * null and the getAction call fails the test.
     */
    private void deliverNextCommand(String action) {
        Intent sent = shadowOf(app).getNextStartedService();
        assertEquals(action, sent.getAction());
        service.withIntent(sent).startCommand(0, 3);
    }

    @Test
    public void phoneCheckShowsTheVerdictAndTheTvCancels() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        assertEquals(View.GONE, activity.speedSection.getVisibility());
        Views.button(root, "Speed").performClick();
        assertEquals(View.VISIBLE, activity.speedSection.getVisibility());
        activity.checkButton.performClick();
        deliverNextCommand(TunnelService.ACTION_MEASURE);
        // The check object can exist before both legs finish, so the wait also needs isMeasuring
        // to turn false.
        Waits.until(() -> LaunchRegistry.getQuickCheck(activity) != null && !LaunchRegistry.isMeasuring(activity), 20_000);
        QuickCheck check = LaunchRegistry.getQuickCheck(activity);
        // directAsked shows that the check also ran the direct leg, which is the second row of the
        // verdict below.
        assertTrue(check.directAsked);
        activity.refreshUi();
        String units = activity.getString(ai.zalvara.vseti.R.string.path_mbps);
        // Both legs read the stand-in's download: two readings, no "Stalled".
        assertEquals(activity.getString(ai.zalvara.vseti.R.string.quick_verdict_works) + "\n"
                + activity.getString(ai.zalvara.vseti.R.string.quick_row_app, LaunchRegistry.formatRate(check.tunnelKbps, units)) + "\n"
                + activity.getString(ai.zalvara.vseti.R.string.quick_row_direct, LaunchRegistry.formatRate(check.directKbps, units)), activity.speedView.getText().toString());

        // The speed watch publishes a rated window; the expanded readings show it.
        TunnelService svc = service.get();
        // Appends under the list's own monitor, the same lock the test holds whenever it touches
        // windowSamples.
        synchronized (svc.windowSamples) {
            svc.windowSamples.addLast(500.0);
        }
        // publishStats turns the 500 sample into the window row, formatted by formatRate in the
        // same units as the check rows.
        SpeedWatch.INSTANCE.publishStats(svc);
        Views.button(root, "Background readings").performClick();
        assertEquals(View.VISIBLE, activity.speedHistory.getVisibility());
        assertTrue(activity.speedHistory.getText().toString().startsWith(
                activity.getString(ai.zalvara.vseti.R.string.speed_row_window, LaunchRegistry.formatRate(500.0, units))));

        // The TV's check button, pressed while a check runs, sends the cancel; the service clears it.
        TvActivity tv = Robolectric.buildActivity(TvActivity.class).setup().get();
        // A measuringSince stamp of now makes isMeasuring read true, so the TV's check button
        // sends ACTION_MEASURE_CANCEL instead of starting a new check.
        tv.getSharedPreferences("tunnel", 0).edit().putLong("path.measuringSince", SystemClock.elapsedRealtime()).apply();
        tv.checkButton.performClick();
        deliverNextCommand(TunnelService.ACTION_MEASURE_CANCEL);
        // Cancelling clears only the measuring state; the tunnel itself keeps running.
        assertFalse(LaunchRegistry.isMeasuring(tv));
        assertTrue(TunnelService.isRunning());
    }

    @Test
    public void anExitThatIsNotOursShowsWrongPlace() throws Exception {
        // The stub now reports the exit as not ours, which the status is expected to map to
        // WRONG_PLACE.
        controlPlane.setVantageOurs(false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The vantage answer arrives asynchronously; ours stays null until the first answer is in.
        Waits.until(() -> VantageSignal.INSTANCE.current(app).ours != null, 20_000);
        activity.refreshUi();
        assertEquals(TunnelState.WRONG_PLACE, Status.INSTANCE.surfaceState(app));
        assertTrue(activity.statusView.getText().toString().contains(activity.getString(ai.zalvara.vseti.R.string.wrong_place)));
    }

    @Test
    public void slowWindowsMoveTheSessionToAnotherPath() throws Exception {
        TunnelService svc = service.get();
        // A minute after the watch's first tick the first window closes and the first check runs; the
        // slow windows make the next check, a minute later, a slow one.
        Waits.until(() -> svc.windowStartedAt > 0, 20_000);
        // Advancing the shadow clock by 61 s, just over one minute, closes the first window and
        // triggers check number 1.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(61));
        Waits.until(() -> svc.speedCheckCount == 1, 20_000);
        // No slow reading yet: the watch has not acted.
        assertEquals(null, svc.getSharedPreferences("tunnel", 0).getString("switchNote", null));
        // Three samples of 10 make the next window slow, against 500 in the phone test.
        synchronized (svc.windowSamples) {
            for (int i = 0; i < 3; i++) svc.windowSamples.addLast(10.0);
        }
        // A further 61 s runs the second check, which finds the window slow and records the move
        // in switchNote.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(61));
        Waits.until(() -> String.valueOf(svc.getSharedPreferences("tunnel", 0).getString("switchNote", "")).contains("next-road-same-exit"), 30_000);
        String note = svc.getSharedPreferences("tunnel", 0).getString("switchNote", "");
        // The note reads reason, then path, then exit: slow, next-road-same-exit, awg at
        // 127.0.0.1.
        assertTrue(note, note.contains("slow \u2192 next-road-same-exit \u2192 awg 127.0.0.1"));
    }
}

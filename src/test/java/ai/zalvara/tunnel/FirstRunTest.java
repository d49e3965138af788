/*
 * Robolectric tests of a fresh install's first-run path: the disclosure dialog, the system VPN
 * consent and the first-run step record kept by FirstRun. The first test clicks through the
 * disclosure and the consent, checks the exact set of steps reached, then runs the tunnel until
 * the "online" step reaches the control-plane stub. The second test writes FirstRun's preferences
 * directly to check that no step is recorded after "online" and that a run older than seven days
 * is closed. Days granted on the stub are taken back inside the same test.
 */
package ai.zalvara.tunnel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ai.zalvara.tunnel.testing.ShadowTunBuilder;
import ai.zalvara.tunnel.testing.TestHosts;
import ai.zalvara.tunnel.testing.Waits;
import ai.zalvara.vseti.R;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import stubs.controlplane.ControlPlaneStub;

/** The disclosure, the VPN consent and the first-run steps. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTunBuilder.class)
public class FirstRunTest {
    private ControlPlaneStub controlPlane;
    private Application app;

    @Before
    public void setUp() throws Exception {
        controlPlane = TestHosts.controlPlane();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void aFreshInstallGoesThroughTheDisclosureAndTheConsentToTheMainScreen() throws Exception {
        // On a fresh install, setup() leaves the disclosure showing as the latest dialog.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog disclosure = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.disclosure_title), shadowOf(disclosure).getTitle().toString());
        // The disclosure's view is a ScrollView whose only child holds the rows; child 2 opens the
        // first-run dialog, and the last child accepts.
        LinearLayout body = (LinearLayout) ((ScrollView) shadowOf(disclosure).getView()).getChildAt(0);
        // "What is sent?" opens the first-run dialog; dismissing it is a step of its own.
        body.getChildAt(2).performClick();
        // Cancelling this dialog is recorded separately; the reached set below expects both "tap"
        // and "choice_dismissed".
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        // Accepting closes the dialog and stores the accepted disclosure version.
        body.getChildAt(body.getChildCount() - 1).performClick();
        assertFalse(disclosure.isShowing());
        assertEquals("2026-10-22", app.getSharedPreferences("disclosure", 0).getString("acceptedVersion", null));

        // Past the days check (30 days, taken back at the end: the stand-in keeps one account for
        // every install of this device), the system consent with request code 1.
        AccountStore.loadOrRefresh(app, false);
        String install = AccountStore.loadParams(app).getInstallId();
        controlPlane.grantDays(install, 30);
        activity.tunnelButton.performClick();
        Waits.until(() -> shadowOf(activity).peekNextStartedActivityForResult() != null, 20_000);
        ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1, consent.requestCode);
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, null);
        // Negative days take back the 30 granted above, leaving the stub's account unpaid for
        // later tests.
        controlPlane.grantDays(install, -30);

        Set<String> reached = FirstRun.prefs(app).getStringSet("reached", null);
        // Compared as a set, so the order of steps does not matter, but any missing or extra step
        // fails the test.
        assertEquals(new HashSet<>(Arrays.asList("opened", "tap", "choice_dismissed", "disclosure_ok", "main",
                "consent_shown", "consent_ok")), reached);

        // Started, the tunnel comes online: the screen's redraw marks it and the step reaches the stand-in.
        ShadowProcess.setPid(4242);
        ServiceController<TunnelService> service = Robolectric.buildService(TunnelService.class, shadowOf(app).getNextStartedService()).create();
        service.startCommand(0, 1);
        // The step reaches the stub as the run id followed by "/online"; a run "r1" gives
        // "r1/online".
        String online = FirstRun.prefs(app).getString("run", null) + "/online";
        Waits.until(() -> {
            // Each poll moves the main looper's clock one second, so delayed screen redraws run
            // and can mark the online step.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return controlPlane.firstRunSteps().contains(online);
        }, 30_000);
        // Stopped so the static running state does not outlive the test.
        service.withIntent(new Intent(app, TunnelService.class).setAction(TunnelService.ACTION_STOP)).startCommand(0, 2);
        Waits.until(() -> !TunnelService.isRunning(), 20_000);
    }

    @Test
    public void stepsStopAfterOnlineAndTheRunEndsAfterSevenDays() {
        SharedPreferences prefs = FirstRun.prefs(app);
        // A run that started now is still open.
        prefs.edit().putString("run", "r1").putLong("startedAtMs", System.currentTimeMillis()).commit();
        FirstRun.INSTANCE.markReached(app, AnalyticsEvent.ONLINE, null);
        FirstRun.INSTANCE.markReached(app, AnalyticsEvent.TAP, null);
        // After ONLINE, the later TAP is ignored, so only "online" is stored.
        assertEquals(new HashSet<>(Arrays.asList("online")), prefs.getStringSet("reached", null));

        // Started 8 × 86,400,000 = 691,200,000 ms ago, past seven days.
        prefs.edit().clear().putString("run", "r2").putLong("startedAtMs", System.currentTimeMillis() - 8 * 86_400_000L).commit();
        FirstRun.INSTANCE.markReached(app, AnalyticsEvent.OPENED, null);
        // The expired run records nothing for OPENED and is marked done instead.
        assertEquals(null, prefs.getStringSet("reached", null));
        assertTrue(prefs.getBoolean("done", false));
    }
}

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
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowVpnService;
import stubs.controlplane.ControlPlaneStub;

/** The TV screen's dial, "try again", account badge and diagnostics. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTunBuilder.class)
public class TvActivityTest {
    private ControlPlaneStub controlPlane;
    private Application app;
    private ServiceController<TunnelService> service;

    @Before
    public void setUp() throws Exception {
        controlPlane = TestHosts.controlPlane();
        app = RuntimeEnvironment.getApplication();
        // The identity store is cached in a static that outlives an earlier test's application:
        // each test here starts as a new install.
        DeviceKeys.INSTANCE.wipe(app);
        // Robolectric's pid is 0, the same as an unset bring-up marker, which would read as a start
        // in progress; a device's pid never is.
        ShadowProcess.setPid(4242);
    }

    @After
    public void tearDown() throws Exception {
        if (TunnelService.isRunning()) {
            service.withIntent(new Intent(app, TunnelService.class).setAction(TunnelService.ACTION_STOP)).startCommand(0, 9);
            Waits.until(() -> !TunnelService.isRunning(), 20_000);
        }
    }

    /** Runs a START the screen sent on a fresh service instance and waits for the session. */
    private void runStart(Intent start) throws Exception {
        assertEquals(TunnelService.ACTION_START, start.getAction());
        service = Robolectric.buildService(TunnelService.class, start).create();
        service.startCommand(0, 1);
        Waits.until(TunnelService::isRunning, 20_000);
    }

    private static int dialColour(TvActivity tv) {
        return tv.dialBackground.getColor().getDefaultColor();
    }

    @Test
    public void dialAsksConsentThenStartsAndFollowsTheState() throws Exception {
        TvActivity tv = Robolectric.buildActivity(TvActivity.class).setup().get();
        assertEquals(app.getString(R.string.state_go_online), tv.dialButton.getText().toString());
        assertEquals(ConnectionState.COLOR_OFF, dialColour(tv));
        assertEquals(View.GONE, tv.sentenceView.getVisibility());

        tv.dialButton.performClick();
        ShadowActivity.IntentForResult consent = shadowOf(tv).getNextStartedActivityForResult();
        assertEquals(7001, consent.requestCode);
        ShadowVpnService.setPrepareResult(null);
        shadowOf(tv).receiveResult(consent.intent, Activity.RESULT_OK, null);
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals("tv", start.getStringExtra("startOrigin"));
        runStart(start);

        // Up but no link reading yet: amber "wait" with the checking sentence.
        tv.refreshUi();
        assertEquals(ConnectionState.CHECKING, tv.lastState);
        assertEquals(app.getString(R.string.state_wait), tv.dialButton.getText().toString());
        assertEquals(ConnectionState.COLOR_WAITING, dialColour(tv));
        assertEquals(app.getString(R.string.checking), tv.sentenceView.getText().toString());

        Waits.until(() -> {
            tv.refreshUi();
            return tv.lastState == ConnectionState.ONLINE;
        }, 20_000);
        assertEquals(app.getString(R.string.state_on), tv.dialButton.getText().toString());
        assertEquals(ConnectionState.COLOR_WORKING, dialColour(tv));
        assertEquals(app.getString(R.string.working), tv.sentenceView.getText().toString());
        assertEquals(View.VISIBLE, tv.nextStepView.getVisibility());
        // The footnote shows the path's online time; the diagnostics its road, exit and link seconds.
        assertEquals(View.VISIBLE, tv.footnoteView.getVisibility());
        tv.diagnosticsButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        String diagnostics = findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "state: ").getText().toString();
        assertTrue(diagnostics, diagnostics.matches("(?s).*\npath: ssh 127\\.0\\.0\\.1\nlink seconds: \\d+\n.*"));
        ShadowDialog.getLatestDialog().dismiss();

        // Pressed again, the dial stops the tunnel.
        tv.dialButton.performClick();
        Intent stop = shadowOf(app).getNextStartedService();
        assertEquals(TunnelService.ACTION_STOP, stop.getAction());
        service.withIntent(stop).startCommand(0, 2);
        Waits.until(() -> !TunnelService.isRunning(), 20_000);
        tv.refreshUi();
        assertEquals(app.getString(R.string.state_go_online), tv.dialButton.getText().toString());
    }

    @Test
    public void tryAgainStopsAndStartsTheTunnelAgain() throws Exception {
        ShadowVpnService.setPrepareResult(null);
        TvActivity tv = Robolectric.buildActivity(TvActivity.class).setup().get();
        assertEquals(View.GONE, tv.reconnectButton.getVisibility());
        tv.dialButton.performClick();
        runStart(shadowOf(app).getNextStartedService());
        // Waited past the offer time (the plain bring-up records no start phase, so it already shows).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(LineInfo.OFFER_AFTER_MS + tv.pollDelayMs));
        assertEquals(View.VISIBLE, tv.reconnectButton.getVisibility());
        assertTrue(tv.reconnectButton.getText().toString().startsWith(app.getString(R.string.try_another_question)));

        tv.reconnectButton.performClick();
        assertEquals(app.getString(R.string.try_another_busy), tv.reconnectButton.getText().toString());
        assertFalse(tv.reconnectButton.isEnabled());
        // The try runs off the main thread: the tunnel is stopped...
        Waits.until(() -> shadowOf(app).peekNextStartedService() != null, 20_000);
        Intent stop = shadowOf(app).getNextStartedService();
        assertEquals(TunnelService.ACTION_STOP, stop.getAction());
        assertEquals("again", stop.getStringExtra("stopOrigin"));
        service.withIntent(stop).startCommand(0, 2);
        // ...and, once down, started again.
        Waits.until(() -> shadowOf(app).peekNextStartedService() != null, 20_000);
        Intent again = shadowOf(app).getNextStartedService();
        assertEquals("again", again.getStringExtra("startOrigin"));
        runStart(again);
        // ...on one other exit: the stand-in's next after the first, ams-1.
        assertEquals("fra-1", Provisioning.INSTANCE.current(app).endpoint().getId());
        // The screen's wait sees the tunnel up; the offer comes back only 12 s after this start.
        Waits.until(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return !tv.connectTimedOut;
        }, 20_000);
        assertEquals(View.GONE, tv.reconnectButton.getVisibility());
        // Past the offer time, the screen's next 1 s poll shows it again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(LineInfo.OFFER_AFTER_MS + tv.pollDelayMs));
        assertEquals(View.VISIBLE, tv.reconnectButton.getVisibility());
        assertTrue(tv.reconnectButton.isEnabled());
        assertTrue(tv.reconnectButton.getText().toString().startsWith(app.getString(R.string.try_another_question)));
    }

    @Test
    public void accountBadgeShowsDaysLeftAndTheInviteCode() throws Exception {
        Provisioning.INSTANCE.ensure(app, false, ControlPlaneClient.fromBuildConfig());
        Params params = AccountStore.loadParams(app);
        controlPlane.grantDays(params.getInstallId(), 30);

        // Opening the screen syncs the account (at most once a minute, counted on the boot clock,
        // which Robolectric starts near 0); the screen's 1 s poll redraws the badge.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        TvActivity tv = Robolectric.buildActivity(TvActivity.class).setup().get();
        Waits.until(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return tv.accountDays.getText().toString().equals("30 days left");
        }, 20_000);
        assertEquals(View.VISIBLE, tv.accountBadge.getVisibility());
        assertNotNull(params.referralCode);
        assertEquals(params.referralCode, tv.accountCode.getText().toString());
    }

    @Test
    public void diagnosticsOpenTheMonospaceDialogOnceTheParametersAllowIt() throws Exception {
        TvActivity tv = Robolectric.buildActivity(TvActivity.class).setup().get();
        // No parameters yet: nothing allows diagnostics.
        assertEquals(View.GONE, tv.diagnosticsButton.getVisibility());

        Provisioning.INSTANCE.ensure(app, false, ControlPlaneClient.fromBuildConfig());
        tv.refreshUi();
        assertEquals(View.VISIBLE, tv.diagnosticsButton.getVisibility());
        tv.diagnosticsButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView text = findText(dialog.getWindow().getDecorView(), "state: ");
        assertNotNull(text);
        assertEquals(Typeface.MONOSPACE, text.getTypeface());
        assertTrue(text.getText().toString().startsWith("state: OFF"));

        dialog.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, tv.diagnosticsDialog);
    }

    private static TextView findText(View view, String prefix) {
        if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(prefix)) return (TextView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), prefix);
                if (found != null) return found;
            }
        }
        return null;
    }
}

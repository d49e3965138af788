/*
 * Robolectric tests for session records and the rates queue, read back through the "tunnel" shared
 * preferences. One test runs TunnelService through a start and a user stop, then checks the
 * session ring and waits for the queued session event to be acknowledged. Another hands
 * SessionTracker.finishSession hand-written open sessions and checks the end reason it picks. A
 * third settles RatesQueue batches with matching and mismatching receipts, and the last follows a
 * thread's crash note into the support snapshot; setUp prepares the control plane via TestHosts
 * and writes an accepted disclosure version.
 */
package ai.zalvara.tunnel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ai.zalvara.tunnel.testing.ShadowTunBuilder;
import ai.zalvara.tunnel.testing.TestHosts;
import ai.zalvara.tunnel.testing.Waits;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

/** Sessions and their end reasons, the rates queue, crash notes. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTunBuilder.class)
public class TelemetryTest {
    private Application app;
    private SharedPreferences tunnel;

    @Before
    public void setUp() throws Exception {
        TestHosts.controlPlane();
        app = RuntimeEnvironment.getApplication();
        tunnel = app.getSharedPreferences("tunnel", 0);
        app.getSharedPreferences("disclosure", 0).edit().putString("acceptedVersion", "2026-10-22").commit();
    }

    @Test
    public void aConnectionIsASessionThatGoesOutAfterTheStop() throws Exception {
        Intent start = new Intent(app, TunnelService.class).setAction(TunnelService.ACTION_START);
        ServiceController<TunnelService> service = Robolectric.buildService(TunnelService.class, start).create();
        service.startCommand(0, 1);
        // Waiting for session.start as well as the running flag makes sure a session is open
        // before the stop is sent.
        Waits.until(() -> TunnelService.isRunning() && tunnel.contains("session.start"), 20_000);
        service.withIntent(new Intent(app, TunnelService.class).setAction(TunnelService.ACTION_STOP)).startCommand(0, 2);
        Waits.until(() -> !TunnelService.isRunning(), 20_000);
        // The newest entry is last, so the session ended by the ACTION_STOP above is read from the
        // end of the ring.
        List<LogEntry> ring = SessionTracker.INSTANCE.readSessions(app, "session.ring");
        assertEquals("user", ring.get(ring.size() - 1).reason);
        // Queued as a session_end event and acknowledged by /v1/rates.
        Waits.until(() -> !tunnel.contains("session.pending") && RatesQueue.INSTANCE.pendingPayload(app) == null, 20_000);
    }

    @Test
    public void anOpenSessionEndsAsRebootedReplacedOrKilled() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        // boot is the boot time in epoch seconds, now minus the uptime; e.g. now 1000000 with 300
        // s of uptime gives 999700.
        long boot = now - SystemClock.elapsedRealtime() / 1000;
        // Record 0 opened 1000 s before this boot, record 1 in this boot under a different build,
        // and record 2 in this boot under the same build as record 0; the assertion below expects
        // rebooted, replaced and killed for them, in that order.
        long[] boots = {boot - 1_000, boot, boot};
        String[] builds = {"125002033", "125001000", "125002033"};
        for (int i = 0; i < 3; i++) {
            tunnel.edit().putString("session.start", new JSONObject().put("at", now - 600).put("mode", "ssh")
                    .put("boot", boots[i]).put("build", builds[i]).toString()).commit();
            // A null reason leaves finishSession to infer the end reason from the record's boot
            // and build.
            SessionTracker.INSTANCE.finishSession(app, null, now);
        }
        List<String> reasons = new ArrayList<>();
        for (LogEntry entry : SessionTracker.INSTANCE.readSessions(app, "session.ring")) reasons.add(entry.reason);
        assertEquals(List.of("rebooted", "replaced", "killed"), reasons);
        // Only the kill counts toward the kill prompt.
        assertEquals(1, tunnel.getInt("session.killCount", 0));
    }

    @Test
    public void theRatesBatchIsDroppedWhenAcknowledgedOrAfterThreeMismatches() throws Exception {
        RatesQueue.INSTANCE.addEvent(app, new JSONObject().put("action", "a"));
        String payload = RatesQueue.INSTANCE.pendingPayload(app);
        // A null receipt returns false and does not count as a mismatch: after it and two
        // mismatching receipts the batch is still pending, and only the third mismatch drops it.
        assertFalse(RatesQueue.INSTANCE.settleAck(app, payload, null));
        assertFalse(RatesQueue.INSTANCE.settleAck(app, payload, new RatesReceipt(0, 2)));
        assertFalse(RatesQueue.INSTANCE.settleAck(app, payload, new RatesReceipt(0, 2)));
        assertEquals(payload, RatesQueue.INSTANCE.pendingPayload(app));
        assertFalse(RatesQueue.INSTANCE.settleAck(app, payload, new RatesReceipt(0, 2)));
        assertNull(RatesQueue.INSTANCE.pendingPayload(app));

        RatesQueue.INSTANCE.addEvent(app, new JSONObject().put("action", "b"));
        // A receipt of (0, 1) for this one-event batch is accepted, returns true and clears the
        // batch.
        assertTrue(RatesQueue.INSTANCE.settleAck(app, RatesQueue.INSTANCE.pendingPayload(app), new RatesReceipt(0, 1)));
        assertNull(RatesQueue.INSTANCE.pendingPayload(app));
    }

    @Test
    public void anUncaughtExceptionLeavesANoteTheNextSnapshotCarries() throws Exception {
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("boom");
        });
        // join returns once the thread has died, and by then the uncaught-exception path has
        // written crash.note.
        crashing.start();
        crashing.join();
        String note = tunnel.getString("crash.note", null);
        assertTrue(String.valueOf(note), note != null && note.startsWith("IllegalStateException@"));
        // The snapshot consumes the note: crash.note is removed and the note travels as debugError
        // on a debug_snapshot event at the head of the pending rates batch.
        LaunchRegistry.snapshotForSupport(app);
        assertNull(tunnel.getString("crash.note", null));
        JSONObject event = new JSONObject(RatesQueue.INSTANCE.pendingPayload(app)).getJSONArray("events").getJSONObject(0);
        assertEquals("debug_snapshot", event.getString("action"));
        assertEquals(note, event.getString("debugError"));
    }
}

/*
 * Robolectric tests of the rules behind the guided test: GuidedDriver's race queue and its
 * candidate and time budgets, Params.plan for stage two, and LaunchRegistry's stored progress
 * record. The driver helper wires a GuidedDriver to lambdas; its probe lambda records each
 * candidate in probed, advances the fake clock now and returns a rate from a map. race runs the
 * suspending searchBestRoute to completion with SSH as the baseline. The progress tests write the
 * "guided.progress" preference directly to set its age.
 */
package ai.zalvara.tunnel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import kotlin.Unit;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The rules the guided test rests on: the race queue and its budget, stage two's plan, the progress record. */
@RunWith(RobolectricTestRunner.class)
public class GuidedRulesTest {
    /**
     * Three roads on host "a"; FAR is the tuic road on a second host, "b", so region filtering can
     * tell the two apart.
     */
    private static final TransportCandidate SSH = new TransportCandidate("a", "ssh");
    private static final TransportCandidate AWG = new TransportCandidate("a", "awg");
    private static final TransportCandidate TUIC = new TransportCandidate("a", "tuic");
    private static final TransportCandidate FAR = new TransportCandidate("b", "tuic");

    /**
     * Order in which candidates were probed; tests clear it between races.
     */
    private final List<TransportCandidate> probed = new ArrayList<>();
    /**
     * Fake clock in milliseconds, read by the driver's clock supplier and advanced by each probe.
     */
    private long now;

    @Before
    public void setUp() throws Exception {
        // The screen reads the app's settings; they point at the stand-in before anything reads them.
        ai.zalvara.tunnel.testing.TestHosts.controlPlane();
    }

    /** A driver whose probes give [rates] (null: did not carry) and move the clock by [secondsPerProbe]. */
    private GuidedDriver driver(Budget budget, Map<TransportCandidate, Double> rates, long secondsPerProbe, List<TransportCandidate> offered) {
        // SSH is the session's baseline. The probe lambda returns null for any candidate missing
        // from rates, which stands for a road that did not carry; the offered supplier returns the
        // given list, the roads still offered.
        return new GuidedDriver(new TunnelSession(SSH, budget),
                (c, k) -> Unit.INSTANCE,
                (c, k) -> {
                    probed.add(c);
                    now += secondsPerProbe * 1000;
                    return rates.get(c);
                },
                (c, k) -> null,
                (c, k) -> true,
                (c, k) -> false,
                () -> now,
                r -> Unit.INSTANCE,
                () -> offered,
                p -> Unit.INSTANCE,
                (c, w) -> Unit.INSTANCE,
                () -> false);
    }

    private ResultMarker race(GuidedDriver driver, List<TransportCandidate> candidates, Map<String, String> regions, String manualHost) throws InterruptedException {
        // runBlocking lets the suspending searchBestRoute finish before race returns, so the
        // probed list is complete when the test reads it.
        return BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                (scope, k) -> driver.searchBestRoute(candidates, SSH, RouteType.ROADS, regions, manualHost, false, k));
    }

    @Test
    public void raceQueueDropsRepeatsAndWhatIsNoLongerOfferedButKeepsTheBaseline() throws Exception {
        // A budget of 8 candidates and 300 s is wide enough here that only the queue rules cut the
        // list.
        GuidedDriver d = driver(new Budget(8, 300), Map.of(SSH, 100.0, TUIC, 300.0, AWG, 900.0), 1, List.of(TUIC, FAR));
        // The queue repeats SSH and lists AWG, which is not in the offered list, so these two
        // entries exercise the dropping rules.
        ResultMarker outcome = race(d, List.of(SSH, TUIC, SSH, AWG, FAR), Map.of("a", "nl", "b", "de"), null);
        // awg is no longer offered: it is skipped, fast as it would be.
        assertEquals(List.of(SSH, TUIC, FAR), probed);
        // TUIC's 300 beats the baseline's 100; FAR is probed but has no rate, and AWG's 900 is
        // never probed.
        assertEquals(new AdoptCandidate(TUIC), outcome);

        // A manual exit locks the race to its region.
        probed.clear();
        // With host "a" given, FAR on "b" (region "de") falls outside the "nl" region and is not
        // probed.
        race(d, List.of(SSH, TUIC, FAR), Map.of("a", "nl", "b", "de"), "a");
        assertEquals(List.of(SSH, TUIC), probed);
    }

    @Test
    public void raceStopsAtTheCandidateBudgetAndTheTimeBudget() throws Exception {
        Map<TransportCandidate, Double> rates = Map.of(SSH, 100.0, TUIC, 50.0, FAR, 900.0);
        race(driver(new Budget(2, 300), rates, 1, List.of(TUIC, FAR)), List.of(SSH, TUIC, FAR), Map.of(), null);
        // A budget of 2 candidates stops after SSH and TUIC, so FAR's 900 is never seen.
        assertEquals(List.of(SSH, TUIC), probed);

        // 200 s per probe: after two, the 300 s budget is spent and the fastest is never probed.
        probed.clear();
        // At 200 s per probe, the clock reads 200 s after SSH and 400 s after TUIC, which is past
        // the 300 s budget, so FAR is skipped.
        ResultMarker outcome = race(driver(new Budget(8, 300), rates, 200, List.of(TUIC, FAR)), List.of(SSH, TUIC, FAR), Map.of(), null);
        assertEquals(List.of(SSH, TUIC), probed);
        // TUIC's 50 is below the baseline's 100, so nothing is adopted.
        assertEquals(NoChange.INSTANCE, outcome);
    }

    @Test
    public void aTieKeepsTheBaseline() throws Exception {
        // Equal rates of 100 keep the baseline: a challenger must be strictly faster.
        ResultMarker outcome = race(driver(new Budget(8, 300), Map.of(SSH, 100.0, TUIC, 100.0), 1, List.of(TUIC)), List.of(SSH, TUIC), Map.of(), null);
        assertEquals(NoChange.INSTANCE, outcome);
    }

    @Test
    public void stageTwoPlansTheWinnersRoadOnTheOtherHostsWithinTheBudgetLeft() {
        TunnelSession session = new TunnelSession(SSH, new Budget(4, 300));
        assertEquals(List.of(new TransportCandidate("c", "tuic"), new TransportCandidate("b", "tuic")),
                Params.plan("tuic", List.of("c", "a", "b", "d"), "a", session, 2));
        // With all 4 of the budget used, nothing is planned.
        assertEquals(Collections.emptyList(), Params.plan("tuic", List.of("b"), "a", session, 4));
        // With no winning road, nothing is planned.
        assertEquals(Collections.emptyList(), Params.plan(null, List.of("b"), "a", session, 0));
    }

    @Test
    public void progressKeepsTheLatestResultPerRoadAndExpiresOnlyUnfinishedRuns() throws Exception {
        // create() alone is enough for a Context that owns the "tunnel" preferences.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
        // The run already holds an SSH result with a rate of 40.
        SetupProgress run = new SetupProgress(RouteType.ROADS, null, 1, 3, TUIC,
                List.of(new ProbeResult(SSH, new RateResult(40.0))), false, null);
        // The new results list SSH as did-not-carry and AWG as wrong exit.
        LaunchRegistry.saveGuidedProgress(activity, run,
                List.of(new ProbeResult(SSH, DidNotCarry.INSTANCE), new ProbeResult(AWG, WrongExit.INSTANCE)),
                host -> "nl", host -> 1, "wifi");
        JSONArray results = LaunchRegistry.guidedProgress(activity).getJSONArray("results");
        // SSH appears once, so the record has two entries: SSH as "ok" at 40.0 and AWG as
        // "wrongExit".
        assertEquals(2, results.length());
        assertEquals("ok", results.getJSONObject(0).getString("verdict"));
        assertEquals(40.0, results.getJSONObject(0).getDouble("rateKBps"), 0.0);
        assertEquals("wrongExit", results.getJSONObject(1).getString("verdict"));

        // Unfinished: six minutes old, it is dropped; dated ahead, too.
        age(activity, false, -361_000L);
        assertNull(LaunchRegistry.guidedProgress(activity));
        // Reading the expired record also removes it from the preferences.
        assertNull(activity.getSharedPreferences("tunnel", 0).getString("guided.progress", null));
        // A timestamp 60,000 ms in the future is rejected too.
        age(activity, false, 60_000L);
        assertNull(LaunchRegistry.guidedProgress(activity));
        // Finished: kept however old.
        age(activity, true, -3_600_000L);
        assertNotNull(LaunchRegistry.guidedProgress(activity));
        // A phase update keeps a running test's record fresh.
        age(activity, false, -300_000L);
        LaunchRegistry.updateGuidedPhase(activity, ProbeEvent.CONFIRM);
        JSONObject fresh = new JSONObject(activity.getSharedPreferences("tunnel", 0).getString("guided.progress", null));
        assertEquals("confirm", fresh.getString("phase"));
        // The new "at" must be within 5,000 ms of the current time.
        assertEquals(System.currentTimeMillis(), fresh.getLong("at"), 5_000.0);
    }

    private static void age(MainActivity activity, boolean finished, long offsetMs) throws Exception {
        // The record holds only "finished" and "at", which is enough for the age rules above.
        JSONObject progress = new JSONObject().put("finished", finished).put("at", System.currentTimeMillis() + offsetMs);
        activity.getSharedPreferences("tunnel", 0).edit().putString("guided.progress", progress.toString()).commit();
    }
}

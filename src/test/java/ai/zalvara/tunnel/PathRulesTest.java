package ai.zalvara.tunnel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import ai.zalvara.tunnel.testing.TestHosts;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the path jobs rest on: the route table's rungs, the slow ladders, the verdicts, routing in the set. */
@RunWith(RobolectricTestRunner.class)
public class PathRulesTest {
    private static final HostRoadPair A_SSH = new HostRoadPair("a", "ssh");
    private static final HostRoadPair A_AWG = new HostRoadPair("a", "awg");
    private static final HostRoadPair B_SSH = new HostRoadPair("b", "ssh");
    private static final List<HostRoadPair> CANDIDATES = List.of(A_SSH, A_AWG, B_SSH);
    private static final long NOW = 1_000_000L;

    /** First, so the app's BuildConfig (loaded by these classes) points at the stand-in for the later tests. */
    @Before
    public void setUp() throws Exception {
        TestHosts.controlPlane();
    }

    private static RungDecision pick(NetStore store, HostRoadPair preferred, double ratio, boolean honorPins) {
        return RouteTable.pickCandidate(store, "w:home", CANDIDATES, NOW, 3600, 60, 3, 8, preferred, ratio, Collections.emptySet(), honorPins);
    }

    @Test
    public void routeTableRungsUserHeldMeasuredOrder() {
        NetStore measured = RouteTable.recordMeasure(RouteTable.recordMeasure(RouteTable.EMPTY, "w:home", "a", "ssh", 300.0, null, NOW - 10),
                "w:home", "b", "ssh", 900.0, null, NOW - 5);
        // MEASURED: the fastest, unless the preferred one is within the ratio of it.
        assertEquals(new RungDecision(B_SSH, SelectionSource.MEASURED), pick(measured, null, 1.0, false));
        assertEquals(new RungDecision(A_SSH, SelectionSource.MEASURED), pick(measured, A_SSH, 3.0, false));
        // HELD: the preferred route when pins are honoured.
        assertEquals(new RungDecision(A_AWG, SelectionSource.HELD), pick(measured, A_AWG, 1.0, true));
        // USER: a chosen route beats every measurement.
        NetStore chosen = RouteTable.recordChoice(measured, "w:home", "a", "awg", NOW - 1);
        assertEquals(new RungDecision(A_AWG, SelectionSource.USER), pick(chosen, null, 1.0, false));
        // ORDER: with no rate anywhere, the first candidate in order; nothing known of the network gives nothing.
        NetStore unrated = RouteTable.recordMeasure(RouteTable.EMPTY, "w:home", "b", "ssh", 0.0, null, NOW);
        assertEquals(new RungDecision(A_SSH, SelectionSource.ORDER), pick(unrated, null, 1.0, false));
        assertNull(RouteTable.pickCandidate(measured, "c:other", CANDIDATES, NOW, 3600, 60, 3, 8, null, 1.0, Collections.emptySet(), false));
        // Returning to auto forgets the network's memory.
        assertNull(pick(RouteTable.removeRoute(chosen, "w:home"), null, 1.0, false));
    }

    private static Params withExtras(String extras) {
        return new Params("inst", "", "SSH-2.0-x", "127.10.0.1", "e1", Collections.emptyList(), null, 0L, 0L, 0L,
                null, null, null, null, null, null, extras);
    }

    @Test
    public void lineConfigLaddersAndRetryPolicy() {
        // Without settings a slow line holds and a lost link falls back to the defaults.
        assertEquals(LineConfig.SLOW_ACTIONS, LineConfig.actionsFor(null, "wifi", LinkEvent.SLOW));
        assertEquals(LineConfig.DEFAULT_ACTIONS, LineConfig.actionsFor(null, "wifi", LinkEvent.LINK_LOSS));
        // A line's own list replaces the general one; actions outside the allowed set are dropped.
        Params params = withExtras("{\"lineConfig\":{\"onSlow\":[\"next-exit\",\"fly\"],\"slowReadings\":2,"
                + "\"byLine\":{\"cellular\":{\"onSlow\":[\"hold\"]}}}}");
        assertEquals(List.of("next-exit"), LineConfig.actionsFor(params, "wifi", LinkEvent.SLOW));
        assertEquals(List.of("hold"), LineConfig.actionsFor(params, "cellular", LinkEvent.SLOW));
        assertEquals("cellular", LineConfig.networkTypeOf("c:250-01"));
        SwitchPolicy policy = LineConfig.getRetryPolicy(params, "wifi");
        assertEquals(2, policy.readings);
        assertEquals(1800L, policy.cooldownSeconds);
        assertEquals(3, LineConfig.getRetryPolicy(null, "wifi").readings);
    }

    @Test
    public void quickCheckVerdicts() {
        assertEquals(PathHealth.WORKS, new QuickCheck(300.0, null, true, 0L).verdict());
        assertEquals(PathHealth.SLOW_EXIT, new QuickCheck(100.0, 900.0, true, 0L).verdict());
        assertEquals(PathHealth.SLOW_EXIT, new QuickCheck(100.0, null, true, 0L).verdict());
        assertEquals(PathHealth.SLOW_EVERYWHERE, new QuickCheck(100.0, 200.0, true, 0L).verdict());
        assertEquals(PathHealth.STALLED, new QuickCheck(null, 900.0, true, 0L).verdict());
        assertEquals(PathHealth.STALLED, new QuickCheck(10.0, null, false, 0L).verdict());
        assertEquals(PathHealth.NO_INTERNET, new QuickCheck(null, null, true, 0L).verdict());
    }

    @Test
    public void routingModeInTheParameterSet() {
        Params all = withExtras("{\"circleScope\":\"all\",\"circleEnabled\":true,\"region\":\"de\"}");
        assertEquals("all", all.getCircleScope());
        assertEquals(true, all.circleEnabled());
        Params none = withExtras("{}");
        assertNull(none.getCircleScope());
        assertEquals(false, none.circleEnabled());
    }

    /** Fields the constructors let be null hash as 0, so equal values meet in a set. */
    @Test
    public void valuesWithNullFieldsHashLikeTheirEquals() {
        assertEquals(1, new HashSet<>(Arrays.asList(new RateJump(null, A_SSH, 1.0, NOW, "w:home"), new RateJump(null, A_SSH, 1.0, NOW, "w:home"))).size());
        assertEquals(1, new HashSet<>(Arrays.asList(endpoint(), endpoint())).size());
        assertEquals(1, new HashSet<>(Arrays.asList(new Chip("k", "k", null, null, false, true, null, null), new Chip("k", "k", null, null, false, true, null, null))).size());
    }

    private static Endpoint endpoint() {
        return new Endpoint(null, "a", 22, "key", "de", "ssh", Collections.emptyList(), null, null, null, null, null, null, null,
                null, null, null, null, null, null, null, null, null, null, null, false, null, false);
    }
}

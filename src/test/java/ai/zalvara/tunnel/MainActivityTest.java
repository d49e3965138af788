package ai.zalvara.tunnel;

import static org.junit.Assert.assertEquals;

import ai.zalvara.tunnel.testing.TestHosts;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() throws Exception {
        // The screen's loops reach the identity and the control plane: the app points at the stand-ins
        // before anything reads its settings, also for the tests that run after this one.
        TestHosts.controlPlane();
    }

    @Test
    public void opensWithTheTunnelButtonAndStatus() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Go online", activity.tunnelButton.getText().toString());
        assertEquals("Off", activity.statusView.getText().toString());
    }
}

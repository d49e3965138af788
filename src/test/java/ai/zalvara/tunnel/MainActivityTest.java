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

    /** Before anything reads BuildConfig: a test class run later in the same sandbox needs the stand-in's address. */
    @Before
    public void setUp() throws Exception {
        TestHosts.controlPlane();
    }

    @Test
    public void opensWithTheTunnelButtonAndStatus() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Go online", activity.tunnelButton.getText().toString());
        assertEquals("Off", activity.statusView.getText().toString());
    }
}

/*
 * Drives MainActivity under Robolectric. One test checks the labels a fresh launch shows. The
 * other stores an accepted disclosure version and then waits for the out-of-days dialog to show.
 */
package ai.zalvara.tunnel;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import ai.zalvara.tunnel.testing.TestHosts;
import ai.zalvara.tunnel.testing.Waits;
import ai.zalvara.vseti.R;
import android.app.AlertDialog;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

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

    @Test
    public void backAtTheFrontWithoutDaysTheDaysPromptShows() throws Exception {
        // commit() writes synchronously, so the value is stored before the activity is built on
        // the next line.
        RuntimeEnvironment.getApplication().getSharedPreferences("disclosure", 0).edit().putString("acceptedVersion", "2026-10-22").commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String message = activity.getString(R.string.out_of_days_popup);
        // This polls with a 20 000 ms limit instead of asserting once, because the prompt may show
        // only after setup() has returned.
        Waits.until(() -> {
            AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
            // String.valueOf turns the shadow's message into text that equals can compare. The
            // null and isShowing checks keep the loop waiting instead of failing.
            return prompt != null && prompt.isShowing() && message.equals(String.valueOf(shadowOf(prompt).getMessage()));
        }, 20_000);
    }
}

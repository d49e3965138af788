package ai.zalvara.tunnel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ai.zalvara.tunnel.testing.TestHosts;
import ai.zalvara.tunnel.testing.Waits;
import ai.zalvara.vseti.R;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The rating card's vote, feedback box and snooze. */
@RunWith(RobolectricTestRunner.class)
public class RatingTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        TestHosts.controlPlane();
        app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("disclosure", 0).edit().putString("acceptedVersion", "2026-10-22").commit();
        // An activated install: the stand-in's set asks it for a rating in cycle 1, snoozing 2 days.
        AccountStore.loadOrRefresh(app, false);
    }

    @Test
    public void aVoteAsksForFeedbackAndASnoozeHidesTheCard() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Waits.until(() -> activity.ratingCard.getVisibility() == View.VISIBLE, 10_000);
        LinearLayout card = activity.ratingCard;
        // "Bad" (after the title, Good and Fine): the vote is kept for the cycle and the feedback box opens.
        card.getChildAt(3).performClick();
        SharedPreferences rating = app.getSharedPreferences("rating", 0);
        assertEquals("1:1", rating.getString("vote", null));
        assertEquals(View.GONE, card.getVisibility());
        AlertDialog feedback = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.rating_feedback_title), shadowOf(feedback).getTitle().toString());
        EditText text = (EditText) ((LinearLayout) shadowOf(feedback).getView()).getChildAt(1);
        text.setText("  slow in the evening ");
        feedback.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // A new cycle without a vote: the card is back until snoozed.
        rating.edit().remove("vote").commit();
        activity.refreshUi();
        assertEquals(View.VISIBLE, card.getVisibility());
        card.getChildAt(4).performClick();
        String snooze = rating.getString("snooze", "");
        assertTrue(snooze, snooze.endsWith(":1"));
        long end = Long.parseLong(snooze.substring(0, snooze.indexOf(':')));
        assertTrue(Math.abs(end - System.currentTimeMillis() / 1000 - 2 * 86_400) < 5);
        assertEquals(View.GONE, card.getVisibility());
    }
}

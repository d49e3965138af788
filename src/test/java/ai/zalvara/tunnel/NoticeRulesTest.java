package ai.zalvara.tunnel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** What the notices work decides (Notices.decide) and remembers (NoticeMemory). */
@RunWith(RobolectricTestRunner.class)
public class NoticeRulesTest {
    private static final long NOW = 1_800_000_000L;
    private static final long DAY = 86_400L;
    private static final NoticeMemory.Seen NOTHING_SEEN = new NoticeMemory.Seen(0, 0, null, null);

    @Test
    public void daysNoticesStepDownThroughSevenThreeOne() {
        // 2.5 days left: 7 first, then 3, then nothing (1 is below 2.5).
        assertEquals(Integer.valueOf(7), Notices.INSTANCE.daysDue(NOW + 5 * DAY / 2, NOW, null));
        assertEquals(Integer.valueOf(3), Notices.INSTANCE.daysDue(NOW + 5 * DAY / 2, NOW, 7));
        assertNull(Notices.INSTANCE.daysDue(NOW + 5 * DAY / 2, NOW, 3));
        // Half a day left still falls under 1; a day past expiry posts nothing; far off posts nothing.
        assertEquals(Integer.valueOf(1), Notices.INSTANCE.daysDue(NOW + DAY / 2, NOW, 3));
        assertNull(Notices.INSTANCE.daysDue(NOW - DAY, NOW, null));
        assertNull(Notices.INSTANCE.daysDue(NOW + 8 * DAY, NOW, null));
    }

    @Test
    public void decideNoticesRaisedCountsAndOnlyNewerInAppBuilds() throws Exception {
        Notices.NoticeAnswer answer = Notices.NoticeAnswer.Companion.parse(
                "{\"replies\":2,\"broadcasts\":0,\"update\":{\"buildNumber\":\"101\"},\"expiresAt\":0,\"plusUntil\":0}");
        Notices.Decision fresh = Notices.INSTANCE.decide(answer, NOTHING_SEEN, 100, true, NOW);
        assertTrue(fresh.getSupport());
        assertEquals("101", fresh.getReleaseBuild());
        assertNull(fresh.getDaysThreshold());

        // The same counts and build seen before: silent.
        assertTrue(Notices.INSTANCE.decide(answer, new NoticeMemory.Seen(2, 0, "101", null), 100, true, NOW).getSilent());
        // Not above this install's build, or no in-app update: no release notice.
        assertNull(Notices.INSTANCE.decide(answer, NOTHING_SEEN, 101, true, NOW).getReleaseBuild());
        assertNull(Notices.INSTANCE.decide(answer, NOTHING_SEEN, 100, false, NOW).getReleaseBuild());
    }

    @Test
    public void memoryKeepsWhatWasPostedAndReArmsDaysWhenDaysAreAdded() {
        Context context = RuntimeEnvironment.getApplication();
        Notices.NoticeAnswer soon = new Notices.NoticeAnswer(1, 0, null, NOW + 5 * DAY);
        Notices.Decision warned = Notices.INSTANCE.decide(soon, NoticeMemory.INSTANCE.seen(context), 100, true, NOW);
        NoticeMemory.INSTANCE.record(context, soon, warned, NOW);
        NoticeMemory.Seen seen = NoticeMemory.INSTANCE.seen(context);
        assertEquals(1, seen.getReplies());
        assertEquals(Integer.valueOf(7), seen.getDaysThreshold());
        // Asked again at once: nothing new.
        assertTrue(Notices.INSTANCE.decide(soon, seen, 100, true, NOW).getSilent());

        // Days bought: the next run finds expiry far off, and the 7-day notice is armed again.
        Notices.NoticeAnswer renewed = new Notices.NoticeAnswer(1, 0, null, NOW + 30 * DAY);
        NoticeMemory.INSTANCE.record(context, renewed, Notices.INSTANCE.decide(renewed, seen, 100, true, NOW), NOW);
        assertNull(NoticeMemory.INSTANCE.seen(context).getDaysThreshold());
        assertFalse(Notices.INSTANCE.decide(soon, NoticeMemory.INSTANCE.seen(context), 100, true, NOW).getSilent());
    }
}

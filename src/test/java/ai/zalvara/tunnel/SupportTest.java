/*
 * Tests the support chat, the unread count on the menu's support item, the periodic "notices" work
 * with its notification and tap, and urgent broadcasts, against the ControlPlaneStub. setUp
 * installs a test WorkManager whose synchronous executor runs work on the calling thread, and
 * grants POST_NOTIFICATIONS; tearDown clears the stub's broadcasts and waits for WorkManager to
 * settle before closing its database. The helpers find the showing support dialog by its title,
 * type into it and click its buttons, read its texts, and open the main menu to read the title of
 * the support item.
 */
package ai.zalvara.tunnel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ai.zalvara.tunnel.testing.TestHosts;
import ai.zalvara.tunnel.testing.Waits;
import ai.zalvara.vseti.R;
import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;
import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.TestDriver;
import androidx.work.testing.TestListenableWorkerBuilder;
import androidx.work.testing.WorkManagerTestInitHelper;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import stubs.controlplane.ControlPlaneStub;

/** The support chat, the unread badge, the notices work and its taps, urgent notices. */
@RunWith(RobolectricTestRunner.class)
public class SupportTest {
    /**
     * The ControlPlaneStub on which tests post operator replies and broadcasts for this install's
     * token.
     */
    private ControlPlaneStub controlPlane;
    private Application app;

    @Before
    public void setUp() throws Exception {
        controlPlane = TestHosts.controlPlane();
        app = RuntimeEnvironment.getApplication();
        // With SynchronousExecutor, enqueued work runs on the thread that enqueues it, so the test
        // driver's triggers run the worker at once.
        WorkManagerTestInitHelper.initializeTestWorkManager(app,
                new Configuration.Builder().setMinimumLoggingLevel(Log.DEBUG).setExecutor(new SynchronousExecutor()).build());
        // Granted by default; the notifications-off test denies it and then grants it back.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    @After
    public void tearDown() throws Exception {
        // The stand-in outlives this class: its broadcasts (an urgent one pops up on every later screen) go.
        controlPlane.clearBroadcasts();
        // doWork's tail runs on a Dispatchers.Default thread: let WorkManager's processor let go first.
        long deadline = System.currentTimeMillis() + 10_000;
        while (WorkManagerImpl.getInstance(app).getProcessor().hasWork() && System.currentTimeMillis() < deadline) Thread.sleep(10);
        // The extra 200 ms covers the worker's tail after hasWork turns false; the loop gives up
        // after 10 s even if work remains.
        Thread.sleep(200);
        // Closing the work database lets the next test's initializeTestWorkManager start from an
        // empty one.
        WorkManagerTestInitHelper.closeWorkDatabase();
    }

    @Test
    public void chatSendsAMessageAndShowsItInTheThread() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Loads the account without forcing a refresh, so that the chat has an install token to
        // send with.
        AccountStore.loadOrRefresh(app, false);

        AlertDialog chat = openChat(activity);
        // An empty message sends nothing.
        send(chat, "   ");
        // A blank message leaves the chat open and raises no toast, which shows that nothing was
        // sent.
        assertTrue(chat.isShowing());
        assertEquals(null, ShadowToast.getTextOfLatestToast());

        send(chat, "My tunnel drops at night");
        // Sending is asynchronous; the toast marks the answer, and on success the chat closes.
        Waits.until(() -> ShadowToast.getTextOfLatestToast() != null, 20_000);
        assertEquals(app.getString(R.string.support_chat_sent), ShadowToast.getTextOfLatestToast());
        assertFalse(chat.isShowing());

        // Reopening the chat loads the thread from the stub, which must now hold the sent line.
        assertTrue(texts(openChat(activity)).contains("My tunnel drops at night"));
    }

    @Test
    public void aRefusedMessageShowsAsNotSentAndTheChatStaysOpen() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AccountStore.loadOrRefresh(app, false);
        AlertDialog chat = openChat(activity);

        // The control plane refuses a message over 4000 characters.
        send(chat, "x".repeat(4001));
        Waits.until(() -> ShadowToast.getTextOfLatestToast() != null, 20_000);
        // 4001 characters is one over the stub's limit, so the send fails: a failure toast appears
        // and the dialog stays open.
        assertEquals(app.getString(R.string.support_chat_failed), ShadowToast.getTextOfLatestToast());
        assertTrue(chat.isShowing());
    }

    @Test
    public void noticeWorkPostsTheReplyWhoseTapOpensTheChatAndReadingClearsTheBadge() throws Exception {
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        AccountStore.loadOrRefresh(app, false);
        // The reply is tied to this install's token, so it counts as unread for this install only.
        controlPlane.postOperatorReply(AccountStore.loadInstallToken(app), "Try the other road");
        // The false marks the broadcast as not urgent, so it adds to the count without opening the
        // urgent dialog.
        controlPlane.postBroadcast("Maintenance on Sunday", false, null, null);

        // The badge: the menu's support item carries the unread replies and broadcasts.
        first.refreshSupportNotice();
        // The refresh is asynchronous; tempRange's first value changes once it completes, and only
        // then is the menu read.
        Waits.until(() -> first.tempRange.getFirst() == 1, 20_000);
        // One reply plus one broadcast gives the "(2)" suffix on the support item.
        assertEquals(app.getString(R.string.support) + " (2)", supportItemTitle(first));

        // The periodic work, run through WorkManager's test driver, posts the support notice.
        first.scheduleNoticeWork();
        // The work is unique under the name "notices", so its first WorkInfo is the one just
        // scheduled.
        UUID id = WorkManager.getInstance(app).getWorkInfosForUniqueWork("notices").get().get(0).getId();
        TestDriver driver = WorkManagerTestInitHelper.getTestDriver(app);
        // A periodic worker waits for both its constraints and its period, so both are marked met
        // to make it run now.
        driver.setAllConstraintsMet(id);
        driver.setPeriodDelayMet(id);
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // Notification id 2 is the support notice; the worker posts it on a background thread,
        // hence the wait.
        Waits.until(() -> shadowOf(nm).getNotification(2) != null, 20_000);
        Notification notice = shadowOf(nm).getNotification(2);
        assertEquals(app.getString(R.string.push_support_reply), String.valueOf(notice.extras.getCharSequence(Notification.EXTRA_TEXT)));

        // The tap opens the main screen on the support chat, which shows the reply and the broadcast.
        Intent tap = shadowOf(notice.contentIntent).getSavedIntent();
        // Launching with the notice's saved intent brings up the main screen straight onto the
        // chat.
        MainActivity tapped = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        Waits.until(() -> showingChat(null) != null, 20_000);
        assertTrue(texts(showingChat(null)).containsAll(List.of("Try the other road", "Maintenance on Sunday")));

        // Reading the thread marks it read: the count drops.
        Waits.until(() -> !app.getSharedPreferences("support_read", 0).getBoolean("pending", true), 20_000);
        tapped.refreshSupportNotice();
        Waits.until(() -> tapped.tempRange.getFirst() == 0, 20_000);
        // With nothing unread, the title has no count suffix.
        assertEquals(app.getString(R.string.support), supportItemTitle(tapped));
    }

    @Test
    public void aReplyArrivingWhileTheChatIsOpenIsShownAndMarkedRead() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AccountStore.loadOrRefresh(app, false);
        AlertDialog chat = openChat(activity);
        // Opening the chat marks the current thread read first, so that the later reply is the
        // only new line.
        Waits.until(() -> !app.getSharedPreferences("support_read", 0).getBoolean("pending", true), 20_000);
        controlPlane.postOperatorReply(AccountStore.loadInstallToken(app), "We are on it");

        // The open chat fetches new lines every 30 s; the line shown is marked read.
        Waits.until(() -> {
            // Each poll moves the main looper on by 5 s, so the chat's 30 s refresh comes due
            // within a few polls of the 20 s wait.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            return texts(chat).contains("We are on it");
        }, 20_000);
        Waits.until(() -> !app.getSharedPreferences("support_read", 0).getBoolean("pending", true), 20_000);
        chat.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Clearing tempRange makes the wait below see a fresh result, not the value left from
        // before the chat opened.
        activity.tempRange = null;
        activity.refreshSupportNotice();
        Waits.until(() -> activity.tempRange != null && activity.tempRange.getFirst() == 0, 20_000);
        assertEquals(app.getString(R.string.support), supportItemTitle(activity));
    }

    @Test
    public void aReplyDecidedWhileNotificationsAreOffIsPostedOnceTheyAreOn() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AccountStore.loadOrRefresh(app, false);
        controlPlane.postOperatorReply(AccountStore.loadInstallToken(app), "Are you still there?");
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // With the permission denied, the run decides on the reply but cannot post it.
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        TestListenableWorkerBuilder.from(app, NoticeWorker.class).build().startWork().get();
        assertNull(shadowOf(nm).getNotification(2));

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // The reply is still pending, so a run after the grant posts notification 2.
        TestListenableWorkerBuilder.from(app, NoticeWorker.class).build().startWork().get();
        assertNotNull(shadowOf(nm).getNotification(2));
        // The debug row tells of the work's last run.
        activity.render();
        // The debug row ends with the permission state and the kind of the last run.
        assertTrue(activity.debugRows.getText().toString().endsWith("notices: granted, last run support"));
    }

    @Test
    public void anUrgentBroadcastShowsOnceAndItsOpenLeadsToTheChat() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AccountStore.loadOrRefresh(app, false);
        // true makes the broadcast urgent; seq is the number the stub gave it, which the app
        // stores once the broadcast is shown.
        long seq = controlPlane.postBroadcast("Service moves tonight", true, null, null);

        activity.refreshSupportNotice();
        // The urgent broadcast opens in the activity's errorDialog field, which is null until the
        // check finds it.
        Waits.until(() -> activity.errorDialog != null, 20_000);
        AlertDialog urgent = (AlertDialog) activity.errorDialog;
        assertEquals(app.getString(R.string.urgent_title), shadowOf(urgent).getTitle().toString());
        assertEquals("Service moves tonight", shadowOf(urgent).getMessage().toString());
        // Saving seq under broadcastSeenKey is what stops the same broadcast from popping up
        // again.
        assertEquals(seq, app.getSharedPreferences("tunnel", 0).getLong(activity.broadcastSeenKey, 0));

        // The positive button of the urgent dialog leads to the support chat.
        urgent.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Waits.until(() -> showingChat(null) != null, 20_000);
    }

    private AlertDialog openChat(MainActivity activity) throws InterruptedException {
        // Remembers any chat already showing, so that the wait finds the newly opened dialog and
        // not the old one.
        AlertDialog before = showingChat(null);
        ThemeUtils.openSupport(activity);
        Waits.until(() -> showingChat(before) != null, 20_000);
        return showingChat(before);
    }

    /** The support chat showing now, other than [not]; null when none. */
    private AlertDialog showingChat(AlertDialog not) {
        // When several support dialogs show, the last one in shown order wins.
        AlertDialog found = null;
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && d != not && d.isShowing()
                    && app.getString(R.string.support).equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))) found = (AlertDialog) d;
        }
        return found;
    }

    /**
     * Fills every EditText in the dialog's custom view, then clicks every Button in it; the
     * dialog's own positive and negative buttons are not in that view.
     */
    private void send(AlertDialog chat, String text) {
        List<View> views = views(shadowOf(chat).getView());
        for (View v : views) if (v instanceof EditText) ((EditText) v).setText(text);
        for (View v : views) if (v instanceof Button) v.performClick();
    }

    /**
     * Opens the popup from the button titled with the menu string and returns the title of item 3,
     * the support entry carrying the unread count.
     */
    private String supportItemTitle(MainActivity activity) {
        views(activity.getWindow().getDecorView()).stream()
                .filter(v -> v instanceof Button && activity.getString(R.string.menu).contentEquals(((Button) v).getText())).findFirst().get().performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        return menu.getMenu().findItem(3).getTitle().toString();
    }

    private static List<String> texts(AlertDialog dialog) {
        List<String> texts = new ArrayList<>();
        // EditTexts are skipped so that typed but unsent text never counts as a line of the
        // thread.
        for (View v : views(shadowOf(dialog).getView())) if (v instanceof TextView && !(v instanceof EditText)) texts.add(((TextView) v).getText().toString());
        return texts;
    }

    /**
     * Collects root first, then each child's subtree in order, whatever its visibility.
     */
    private static List<View> views(View root) {
        List<View> all = new ArrayList<>();
        all.add(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) all.addAll(views(((ViewGroup) root).getChildAt(i)));
        }
        return all;
    }
}

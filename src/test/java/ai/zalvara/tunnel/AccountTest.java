/*
 * Drives MainActivity and TvActivity under Robolectric against the ControlPlaneStub from
 * TestHosts. Results are checked through what a user sees (dialogs, toasts, the clipboard) and
 * through the stub's own records. Every test first activates this install through
 * AccountStore.loadOrRefresh. It then creates any other device with addDevice, links accounts with
 * showPairCode and enterPairCode, and reads the outcome back with accountIdOf. Dialogs are found
 * by title and rows by label through recursive view walks. Each network-backed step is awaited
 * with Waits.until for up to 20 s, because none of it is assumed to finish synchronously.
 */
package ai.zalvara.tunnel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ai.zalvara.tunnel.testing.TestHosts;
import ai.zalvara.tunnel.testing.Views;
import ai.zalvara.tunnel.testing.Waits;
import ai.zalvara.vseti.R;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import stubs.controlplane.ControlPlaneStub;

/**
 * The account jobs on the phone (account dialog, redeem, pair codes, linking a TV, the pair-tv link,
 * deletion) and the TV's pair code, against the control-plane stand-in. The other device of each
 * pairing is made on the stand-in (addDevice), since one test app is one install.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * Set before each test from TestHosts.controlPlane(). Tests use it both to create the other
     * side of a pairing and to read account ids on the server side.
     */
    private ControlPlaneStub controlPlane;
    private Application app;

    @Before
    public void setUp() throws Exception {
        controlPlane = TestHosts.controlPlane();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void accountDialogFromTheMenuShowsDaysSlotsAndReferralCode() throws Exception {
        String install = activate();
        // grantDays returns the paid-until time. The expected text formats that same value through
        // activity.formatDate, so the dates cannot drift apart.
        long until = controlPlane.grantDays(install, 30);
        // A new android device enters the account code this install shows, so the account holds
        // two devices before the dialog opens.
        controlPlane.enterPairCode(controlPlane.addDevice("android"), controlPlane.showPairCode(install, "account"), "account");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        List<String> shown = texts(openAccount(activity));
        // The whole summary is expected as one TextView: the 30-day plural, the until line, the
        // here-only note and the kinds line (arguments 2, 3, 0, 0), joined by one and then two
        // newlines. shown.toString() makes a failure list every text found.
        assertTrue(shown.toString(), shown.contains(app.getResources().getQuantityString(R.plurals.account_days_left, 30, 30)
                + "\n" + app.getString(R.string.account_until, activity.formatDate(until))
                + "\n\n" + app.getString(R.string.account_here_only) + "\n\n" + app.getString(R.string.account_kinds, 2, 3, 0, 0)));
        // The referral line only has to start with the formatted code, so any text after it does
        // not fail the test.
        assertTrue(shown.toString(), shown.stream().anyMatch(t -> t.startsWith(app.getString(R.string.referral_your_code, AccountStore.loadParams(app).referralCode))));

        // The copy row puts the referral code on the clipboard.
        clickRow(ShadowAlertDialog.getLatestAlertDialog(), R.string.referral_copy);
        assertEquals(AccountStore.loadParams(app).referralCode, clipboard());
    }

    @Test
    public void accountDialogOffersTheInviteLinkAndCountsTheFriendsWhoJoinedWithTheCode() throws Exception {
        activate();
        // Another android device redeems this install's referral code, which is what should make
        // the joined count read one.
        controlPlane.redeem(controlPlane.addDevice("android"), AccountStore.loadParams(app).referralCode);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        List<String> shown = texts(openAccount(activity));
        // Matched with contains, because the joined count sits inside a longer line.
        String joined = app.getResources().getQuantityString(R.plurals.referral_joined, 1, 1);
        assertTrue(shown.toString(), shown.stream().anyMatch(t -> t.contains(joined)));
        clickRow(ShadowAlertDialog.getLatestAlertDialog(), R.string.referral_copy_link);
        assertEquals(AccountStore.loadParams(app).getInviteUrl(), clipboard());
        // The copied invite URL must end with the bare referral code, not only equal getInviteUrl.
        assertTrue(clipboard().endsWith(AccountStore.loadParams(app).referralCode));
    }

    @Test
    public void redeemCodeIsRefusedAndAnEmptyOneSendsNothing() throws Exception {
        activate();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // The stub refuses this code. The test waits for the refusal toast, then checks that no
        // acceptedAt was written to the redeem prefs.
        enterCode(activity, R.string.redeem_enter, "GIFT-2024");
        Waits.until(() -> app.getString(R.string.redeem_refused).equals(String.valueOf(ShadowToast.getTextOfLatestToast())), 20_000);
        assertNull(app.getSharedPreferences("redeem", 0).getString("acceptedAt", null));

        // A spaces-only code must send nothing. After the main looper drains, the toast count is
        // unchanged and the prompt is still the latest dialog.
        int toasts = ShadowToast.shownToastCount();
        AlertDialog prompt = enterCode(activity, R.string.redeem_enter, "   ");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(prompt, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    @Test
    public void pairCodeShownHereLinksAnotherPhoneToThisAccount() throws Exception {
        String install = activate();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        clickRow(openAccount(activity), R.string.pair_show);
        AlertDialog shown = waitForDialog(R.string.pair_show);
        String code = code(shown);
        // The validity line is matched by the prefix that pair_show_until yields with an empty
        // argument, so any expiry time passes.
        assertTrue(texts(shown).stream().anyMatch(t -> t.startsWith(app.getString(R.string.pair_show_until, ""))));
        // The positive button copies the code. Idling the main looper lets the click's work run
        // before the clipboard is read.
        shown.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(code, clipboard());

        // A second phone entering this code with the account kind puts both installs on one
        // account.
        String phone = controlPlane.addDevice("android");
        controlPlane.enterPairCode(phone, code, "account");
        assertEquals(controlPlane.accountIdOf(install), controlPlane.accountIdOf(phone));
    }

    @Test
    public void codeFromAnotherDeviceJoinsItsAccountAndAWrongOneIsRefused() throws Exception {
        String install = activate();
        String desktop = controlPlane.addDevice("windows");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // WRONG123 cannot be a real code: it contains 1, which the [A-Z2-9] pattern used by code()
        // excludes. The accounts must stay apart.
        enterCode(activity, R.string.pair_enter, "WRONG123");
        Waits.until(() -> app.getString(R.string.pair_refused).equals(String.valueOf(ShadowToast.getTextOfLatestToast())), 20_000);
        assertNotEquals(controlPlane.accountIdOf(desktop), controlPlane.accountIdOf(install));

        // The desktop's account code entered here makes the two account ids equal.
        enterCode(activity, R.string.pair_enter, controlPlane.showPairCode(desktop, "account"));
        Waits.until(() -> app.getString(R.string.pair_done).equals(String.valueOf(ShadowToast.getTextOfLatestToast())), 20_000);
        assertEquals(controlPlane.accountIdOf(desktop), controlPlane.accountIdOf(install));
    }

    @Test
    public void phoneLinksTheTvThatShowsACodeAndAWrongCodeIsRefused() throws Exception {
        String install = activate();
        String tv = controlPlane.addDevice("androidtv");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // A code no TV shows is refused with pair_tv_refused.
        enterCode(activity, R.string.pair_tv_enter, "NOTATVCODE");
        Waits.until(() -> app.getString(R.string.pair_tv_refused).equals(String.valueOf(ShadowToast.getTextOfLatestToast())), 20_000);

        // The TV's code is shown with the tv kind, and entering it here puts the TV on this
        // install's account.
        enterCode(activity, R.string.pair_tv_enter, controlPlane.showPairCode(tv, "tv"));
        Waits.until(() -> app.getString(R.string.pair_tv_done).equals(String.valueOf(ShadowToast.getTextOfLatestToast())), 20_000);
        assertEquals(controlPlane.accountIdOf(install), controlPlane.accountIdOf(tv));
    }

    @Test
    public void pairTvLinkAsksThenLinksTheTv() throws Exception {
        String install = activate();
        String tv = controlPlane.addDevice("androidtv");
        String code = controlPlane.showPairCode(tv, "tv");
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("vseti://pair-tv?code=" + code)).setClass(app, MainActivity.class);
        Robolectric.buildActivity(MainActivity.class, link).setup();

        // The confirm dialog is recognised by its pair_tv_enter title. Its message must be exactly
        // the code from the link.
        Waits.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && app.getString(R.string.pair_tv_enter).equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())), 20_000);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(code, String.valueOf(shadowOf(confirm).getMessage()));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Waits.until(() -> app.getString(R.string.pair_tv_done).equals(String.valueOf(ShadowToast.getTextOfLatestToast())), 20_000);
        assertEquals(controlPlane.accountIdOf(install), controlPlane.accountIdOf(tv));
    }

    @Test
    public void tvShowsCodeWithQrAndItsBadgeTakesThePhonesAccountOnceLinked() throws Exception {
        activate();
        TvActivity tv = Robolectric.buildActivity(TvActivity.class).setup().get();
        // Before any link the TV badge reads account_days_none.
        assertEquals(app.getString(R.string.account_days_none), tv.accountDays.getText().toString());

        tv.pairPhoneButton.performClick();
        Waits.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 20_000);
        Dialog shown = ShadowDialog.getLatestDialog();
        String code = code(shown);
        // The QR counts as present when some ImageView in the dialog has a drawable set.
        assertNotNull(find(shown.getWindow().getDecorView(), v -> v instanceof ImageView && ((ImageView) v).getDrawable() != null));

        // A phone with 30 days links the TV with the code it shows; the TV's poll sees it.
        String phone = controlPlane.addDevice("android");
        controlPlane.grantDays(phone, 30);
        controlPlane.enterPairCode(phone, code, "tv");
        // The TV polls for the link itself. The loop advances the main looper one simulated second
        // at a time, with short real sleeps for background work, until the dialog closes or 30 s
        // of wall time pass.
        long deadline = System.currentTimeMillis() + 30_000;
        while (shown.isShowing() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(50);
        }
        assertEquals(app.getString(R.string.tv_pair_done), String.valueOf(ShadowToast.getTextOfLatestToast()));
        // refreshUi must show the phone's 30 days, because the TV now shares the phone's account.
        tv.refreshUi();
        assertEquals(app.getResources().getQuantityString(R.plurals.account_days_left, 30, 30), tv.accountDays.getText().toString());
    }

    @Test
    public void deletingTheAccountWipesThisInstallBackToFirstRun() throws Exception {
        String install = activate();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        clickRow(openAccount(activity), R.string.delete_account);
        AlertDialog confirm = waitForDialog(R.string.delete_account);
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Waits.until(() -> app.getString(R.string.delete_done).equals(String.valueOf(ShadowToast.getTextOfLatestToast())), 20_000);

        // Deletion must clear the account at the control plane and, locally, both the install
        // token and the parameters.
        assertNull(controlPlane.accountIdOf(install));
        assertNull(AccountStore.loadInstallToken(app));
        assertNull(AccountStore.loadParams(app));
        // Drains every recorded service start. At least one must carry stopOrigin "reset".
        boolean stopped = false;
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) stopped |= "reset".equals(started.getStringExtra("stopOrigin"));
        assertTrue(stopped);
        // First run again: no account until the next connect activates a new install.
        menuItem(activity, 1);
        // With no parameters left, the Account item only shows the account_not_yet toast.
        Waits.until(() -> app.getString(R.string.account_not_yet).equals(String.valueOf(ShadowToast.getTextOfLatestToast())), 20_000);
        // Activating again must yield a new install id.
        assertNotEquals(install, activate());
    }

    // ---- helpers --------------------------------------------------------------------------

    /** Activates this install the way the connect step does; returns its install id. */
    private String activate() {
        // loadParams must return parameters after this call, or the chained getInstallId throws
        // and the test fails.
        AccountStore.loadOrRefresh(app, false);
        return AccountStore.loadParams(app).getInstallId();
    }

    private void menuItem(MainActivity activity, int id) {
        // Opens the overflow menu from the button labelled menu. It then calls the popup's click
        // listener directly with the item of [id] instead of clicking a shown menu row.
        Views.button(activity.getWindow().getDecorView(), activity.getString(R.string.menu)).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(id));
    }

    /** The overflow menu's "Account" item; returns the account dialog once it shows. */
    private AlertDialog openAccount(MainActivity activity) throws InterruptedException {
        menuItem(activity, 1);
        return waitForDialog(R.string.account);
    }

    private AlertDialog waitForDialog(int titleRes) throws InterruptedException {
        // Waits up to 20 s for the latest alert dialog to be showing with this title. It then
        // returns the latest dialog, read again after the wait.
        String title = app.getString(titleRes);
        Waits.until(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing() && title.equals(String.valueOf(shadowOf(d).getTitle()));
        }, 20_000);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Opens the account dialog's row [rowRes], types [code] into its prompt and presses OK. */
    private AlertDialog enterCode(MainActivity activity, int rowRes, String code) throws InterruptedException {
        clickRow(openAccount(activity), rowRes);
        AlertDialog prompt = waitForDialog(rowRes);
        ((EditText) find(prompt.getWindow().getDecorView(), v -> v instanceof EditText)).setText(code);
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return prompt;
    }

    private void clickRow(Dialog dialog, int labelRes) {
        String label = app.getString(labelRes);
        // Clicks the first TextView whose text equals the label exactly. If no view matches, find
        // returns null and performClick throws.
        find(dialog.getWindow().getDecorView(), v -> v instanceof TextView && label.equals(((TextView) v).getText().toString())).performClick();
    }

    private String clipboard() {
        // Reads the first item of the primary clip; it throws if nothing has been copied yet.
        return app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString();
    }

    /** The pair code a dialog shows (the stand-in's codes are 8 letters and digits). */
    private static String code(Dialog dialog) {
        // Eight characters drawn from capital letters and the digits 2 to 9. If no visible text
        // matches, orElseThrow raises AssertionError, which fails the test.
        return texts(dialog).stream().filter(t -> t.matches("[A-Z2-9]{8}")).findFirst().orElseThrow(AssertionError::new);
    }

    private static List<String> texts(Dialog dialog) {
        List<String> out = new ArrayList<>();
        collect(dialog.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        // Only visible, non-empty TextViews are collected, and EditTexts are left out so typed
        // input is never listed. Children of a hidden group are still walked.
        if (view instanceof TextView && !(view instanceof EditText) && view.getVisibility() == View.VISIBLE
                && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }

    /**
     * Pre-order depth-first search: returns the first match, the view itself included, else null.
     */
    private static View find(View view, Predicate<View> match) {
        if (match.test(view)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), match);
                if (found != null) return found;
            }
        }
        return null;
    }
}

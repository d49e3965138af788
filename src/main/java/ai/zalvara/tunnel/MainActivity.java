package ai.zalvara.tunnel;

import ai.zalvara.vseti.R;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;
import java.util.List;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.SupervisorKt;
import org.json.JSONObject;

/**
 * The phone screen, twin of {@link TvActivity}: the screen is built in code, with no layouts.
 */
public class MainActivity extends Activity {

    /** Delays (ms) between the vantage re-checks of pollWithRetries. */
    public static final int[] RETRY_DELAYS_MS = {2_000, 4_000, 8_000, 16_000};
    public static final int[] ID_TABLE = new int[0];

    public TextView titleView;
    public TextView statusView;
    public Button tunnelButton;
    public Button tryAnotherButton;

    /** Lives as long as the activity; cancelled in onDestroy. */
    public final CoroutineScope scope = CoroutineScopeKt.CoroutineScope(SupervisorKt.SupervisorJob(null).plus(Dispatchers.getMain()));
    /** Lives while the screen is visible: made in onResume, cancelled in onPause; the loops run here. */
    public CoroutineScope uiScope = CoroutineScopeKt.CoroutineScope(SupervisorKt.SupervisorJob(null).plus(Dispatchers.getMain()));

    /** The stored parameter set, as last loaded. */
    public Params profile;
    public String currentProfile;
    /** The "try another" latch, cleared once the try starts the tunnel again. */
    public boolean advancedMode;
    public boolean advancedEnabled;
    /** True while a routing switch runs. */
    public boolean isStopping;
    public ConnectionState tunnelStatus;
    /** The state last drawn. */
    public ConnectionState connectionPhase;
    public boolean historyExpanded;
    public TextView inviteCodeView;
    public EditText redeemField;
    public TextView debugRows;
    public TextView debugError;
    /** Unread support replies and broadcasts; none until counted (the menu reads it). */
    public Pair<Integer, Integer> tempRange = new Pair<>(0, 0);
    public Dialog errorDialog;
    public Dialog networkDialog;
    public Dialog updateDialog;
    public Dialog confirmDialog;
    public Dialog wifiAdviceDialog;
    public Dialog promptDialog;
    public Dialog infoDialog;

    /** The stored parameter set read by the connect step; it carries the days. */
    public Params token;
    public String accountId;
    public long lastDaysPromptAt;
    public boolean outOfDays;
    public long consentShownAt;
    /** A start or stop asked for and not yet seen on the service; null when settled. */
    public Session tunnelState;
    public boolean stopRequested;
    public long startRequestedAt;
    public String startOrigin = "main";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        float dp = getResources().getDisplayMetrics().density;

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setPadding((int) (24 * dp), (int) (24 * dp), (int) (24 * dp), (int) (24 * dp));

        TextView title = new TextView(this);
        title.setText(R.string.app_name);
        title.setTextSize(24);
        title.setGravity(Gravity.CENTER);
        titleView = title;
        root.addView(title);

        TextView status = new TextView(this);
        LinearLayout.LayoutParams statusParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        statusParams.topMargin = (int) (16 * dp);
        status.setLayoutParams(statusParams);
        status.setGravity(Gravity.CENTER);
        status.setTextSize(16);
        statusView = status;
        root.addView(status);

        // The big round tunnel button, coloured by the state like every other surface.
        Button button = new Button(this);
        int side = (int) (180 * dp);
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(side, side);
        buttonParams.topMargin = (int) (32 * dp);
        button.setLayoutParams(buttonParams);
        button.setAllCaps(false);
        button.setTextColor(Color.WHITE);
        button.setTextSize(20);
        button.setOnClickListener(v -> onTunnelButton());
        tunnelButton = button;
        root.addView(button);
        // "Try another route" (MainActionClickListener 6), offered as on the TV.
        tryAnotherButton = choiceButton("", new MainActionClickListener(this, 6));
        root.addView(tryAnotherButton);
        buildChoiceSections(root, dp);

        addLinksRow(root);
        addUpdateAndShare(root);
        setContentView(root);
        render();
        openPendingLink();
        openNotice();
    }

    @Override
    protected void onResume() {
        super.onResume();
        render();
        // The loops of the visible screen: 1 s redraw, 300 ms button, 30 s support notice, the
        // Wi-Fi advice and the Private DNS check.
        uiScope = CoroutineScopeKt.CoroutineScope(SupervisorKt.SupervisorJob(null).plus(Dispatchers.getMain()));
        for (int mode : new int[]{2, 3, 4, 0}) {
            BuildersKt.launch(uiScope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (s, c) -> new WifiAdviceCheck(mode, this).run(s, c));
        }
        BuildersKt.launch(uiScope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (s, c) -> new DelayedStartCheck(this).run(s, c));
        resumeSessionsAndRates();
        // Back at the front once the disclosure is accepted: the days prompt when out of days or about to be (MainScreenTask 3).
        if (getSharedPreferences("disclosure", MODE_PRIVATE).contains("acceptedVersion")) BuildersKt.launch(uiScope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (s, c) -> MainScreenTaskKt.runMainStep(this, 3, c));
        // While the tunnel runs, ask the exit whether it is ours (MainScreenTask 2).
        if (Status.INSTANCE.isRunning(this)) BuildersKt.launch(uiScope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (s, c) -> MainScreenTaskKt.runMainStep(this, 2, c));
    }

    @Override
    protected void onPause() {
        CoroutineScopeKt.cancel(uiScope, null);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        for (Dialog d : new Dialog[]{errorDialog, networkDialog, updateDialog, confirmDialog, wifiAdviceDialog, promptDialog, infoDialog}) {
            if (d != null) d.dismiss();
        }
        CoroutineScopeKt.cancel(scope, null);
        super.onDestroy();
    }

    /** The big button: STOP while running or starting, else the connect step (runMainStep 5). */
    public void onTunnelButton() {
        if (Status.INSTANCE.isRunning(this) || tunnelState == Session.STARTING) {
            stopTunnel();
            refreshUi();
            return;
        }
        Status.INSTANCE.clearError(this);
        setPendingAction(Session.STARTING);
        refreshUi();
        BuildersKt.launch(scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (s, c) -> MainScreenTaskKt.runMainStep(this, 5, c));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != 1) return;
        // Request code 1 is the VPN consent asked by the connect step.
        if (resultCode == RESULT_OK) {
            FirstRun.INSTANCE.markReached(this, AnalyticsEvent.CONSENT_OK, null);
            setPendingAction(Session.STARTING);
            try {
                startTunnel();
            } catch (Throwable e) {
                Status.INSTANCE.publishError(this, "start: " + e);
                setPendingAction(null);
            }
        } else {
            FirstRun.INSTANCE.markReached(this, AnalyticsEvent.CONSENT_DENIED, null);
            setPendingAction(null);
        }
        refreshUi();
    }

    /** Shows the state every surface shows: the pill word, its detail line and the button. */
    public void render() {
        TunnelState state = Status.INSTANCE.surfaceState(this);
        boolean running = Status.INSTANCE.isRunning(this);
        // The overlay of a start or stop asked for holds until the service shows it, or the start failed.
        if (tunnelState == Session.STARTING && (running || state == TunnelState.FAILED) || tunnelState == Session.STOPPING && !running) tunnelState = null;
        if (tunnelState == Session.STARTING) state = TunnelState.CONNECTING;
        else if (tunnelState == Session.STOPPING) state = TunnelState.DISCONNECTING;
        connectionPhase = ConnectionState.valueOf(state.name());
        String line = getString(state.getLabel());
        if (state.getDetail() != 0) line = line + " · " + getString(state.getDetail());
        else if (state == TunnelState.OFF && outOfDays) line = line + " · " + getString(R.string.account_days_none);
        statusView.setText(line);
        tunnelButton.setText(state.getButtonLabel());
        GradientDrawable disc = new GradientDrawable();
        disc.setShape(GradientDrawable.OVAL);
        disc.setColor(state.getColour());
        tunnelButton.setBackground(disc);
        Run run = LaunchRegistry.startPhase(this);
        tryAnotherButton.setVisibility(LineInfo.shouldOfferReconnect(SystemClock.elapsedRealtime(), running, advancedMode,
                run != null ? run.startedAtMs : null, startRequestedAt > 0 ? startRequestedAt : null) ? View.VISIBLE : View.GONE);
        tryAnotherButton.setEnabled(!advancedMode);
        tryAnotherButton.setText(advancedMode ? getString(R.string.try_another_busy)
                : getString(R.string.try_another_question) + "\n" + getString(R.string.try_another_action));
        renderDebugAndRating();
        if (state == TunnelState.ONLINE) {
            NoticePrompt.INSTANCE.noteLinkUp(this);
            FirstRun.INSTANCE.markReached(this, AnalyticsEvent.ONLINE, null);
        }
        updateSpeedSection();
    }

    public void refreshUi() {
        render();
        renderChoices();
        renderUpdateBanner();
    }

    /** The cheap redraw run every 300 ms: only the button. */
    public void updateButtonState() {
        render();
    }

    public boolean isActive() {
        return !isFinishing() && !isDestroyed();
    }

    public TextView getDebugRows() {
        return debugRows;
    }

    public TextView getDebugError() {
        return debugError;
    }

    /** Sends the start to the service; a failure is thrown to the caller, which records it. */
    public void startTunnel() {
        Intent intent = new Intent(this, TunnelService.class).setAction("ai.zalvara.tunnel.START")
                .putExtra("startOrigin", startOrigin);
        // A new start: the last one's failure, the try's latch and its origin are spent.
        Status.INSTANCE.clearError(this);
        advancedMode = false;
        startOrigin = "main";
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationHelper.startForegroundCompat(this, intent);
        } else {
            startService(intent);
        }
        tunnelState = Session.STARTING;
        startRequestedAt = SystemClock.elapsedRealtime();
    }

    public void stopTunnel() {
        stopRequested = true;
        tunnelState = Session.STOPPING;
        startService(new Intent(this, TunnelService.class).setAction("ai.zalvara.tunnel.STOP")
                .putExtra("stopOrigin", "main"));
    }

    /** No start while a routing switch or a stop is under way. */
    public boolean canStartTunnel() {
        return !isStopping && tunnelState != Session.STOPPING;
    }

    public void setPendingAction(Session session) {
        tunnelState = session;
    }

    public void setConnectionState(ConnectionState state) {
        tunnelState = state == ConnectionState.DISCONNECTING ? Session.STOPPING
                : state == ConnectionState.CONNECTING ? Session.STARTING : null;
    }

    public void showStatus(ConnectionState status) {
        tunnelStatus = status;
    }

    /** Loads the stored set, activating first when there is none; runs on IO. */
    public Params fetchAccessToken() {
        try {
            AccountStore.loadOrRefresh(this, false);
        } catch (Throwable e) {
            Log.w("vseti", "token load failed", e);
        }
        return AccountStore.loadParams(this);
    }

    /** Refreshes the stored set before a start; runs on IO. A failure keeps the stored one. */
    public void refreshAccessToken() {
        try {
            AccountStore.loadOrRefresh(this, true);
        } catch (Throwable e) {
            Log.w("vseti", "token refresh failed", e);
        }
    }

    /** The deep link or notice tap not yet handled, else null. */
    public Intent handoffIntent() {
        Intent intent = getIntent();
        return intent != null && (intent.getData() != null || intent.hasExtra("ai.zalvara.tunnel.NOTICE")) ? intent : null;
    }

    /** The days prompt; force means no days are left. */
    public void showDaysPrompt(boolean force) {
        if (!isActive()) return;
        Integer days = token == null ? null : token.daysLeft(System.currentTimeMillis() / 1000);
        // The windowed form shows only once the days left are within the first notice threshold.
        if (!force && (days == null || days > Notices.INSTANCE.getDAY_THRESHOLDS()[0])) return;
        String message = force || days == null ? getString(R.string.out_of_days_popup)
                : getResources().getQuantityString(R.plurals.account_days_left, days, days);
        promptDialog = new AlertDialog.Builder(this).setTitle(R.string.account).setMessage(message)
                .setPositiveButton(R.string.open_account, (d, w) -> openAccount())
                .setNegativeButton(R.string.close, null).show();
    }

    public void openAccount() {
        AlertDialog checking = showCheckingDialog();
        BuildersKt.launch(scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (s, c) -> AccountDialogCoroutineKt.showAccountDialog(this, checking, c));
    }

    /** Refreshes the account off the main thread, then reloads the stored set and redraws. */
    public void syncAccount() {
        BuildersKt.launch(scope, Dispatchers.getIO(), CoroutineStart.DEFAULT, (s, c) -> {
            refreshAccessToken();
            Params params = AccountStore.loadParams(this);
            runOnUiThread(() -> {
                profile = params;
                refreshUi();
            });
            return Unit.INSTANCE;
        });
    }

    /** The route list is drawn from the stored set: reload it and redraw. */
    public void reloadRouteList() {
        profile = AccountStore.loadParams(this);
        refreshUi();
    }

    /** Unread support replies and broadcasts into tempRange, off the main thread. */
    public void refreshSupportNotice() {
        BuildersKt.launch(uiScope, Dispatchers.getIO(), CoroutineStart.DEFAULT, (s, c) -> {
            Object reply = new SupportCoroutine(this, null, 0).invoke(s, c);
            if (reply instanceof String) {
                try {
                    JSONObject counts = new JSONObject((String) reply);
                    tempRange = new Pair<>(counts.optInt("replies", 0), counts.optInt("broadcasts", 0));
                    if (tempRange.getFirst() + tempRange.getSecond() > 0) checkUrgentNotices(readToken());
                } catch (Throwable e) {
                    Log.w("vseti", "unread counts unreadable", e);
                }
            }
            return Unit.INSTANCE;
        });
    }

    /** DELETE /v1/account; runs on IO. */
    public boolean requestAccountDeletion(String token) {
        return Boolean.TRUE.equals(new AccountDeletion(0, this, null, token).invoke(null, null));
    }

    /** Wipes this install back to first run (ResetAppCoroutine 0: stop, identity, keys, prefs, files), then the redeem memory. */
    public void clearAccountData() {
        new ResetAppCoroutine(this, null, 0).invoke(null, null);
        RedeemMemory.INSTANCE.forget(this);
    }

    public void resetAccountState() {
        token = null;
        accountId = null;
        tempRange = new Pair<>(0, 0);
        outOfDays = false;
        tunnelStatus = null;
        if (promptDialog != null) promptDialog.dismiss();
        promptDialog = null;
    }

    public String readToken() {
        return AccountStore.loadInstallToken(this);
    }

    /** The stored parameter set, read for the account dialog; runs on IO. */
    public Params loadAccount() {
        return AccountStore.loadParams(this);
    }

    /** Refreshes the stored set before the account dialog reads it; runs on IO. */
    public Object loadPairState() {
        return AccountStore.loadOrRefresh(this, true);
    }

    public String formatDate(long epochSec) {
        return DateFormat.getDateFormat(this).format(new Date(epochSec * 1000));
    }

    public void showMessageRes(int res) {
        Toast.makeText(this, res, Toast.LENGTH_LONG).show();
    }

    public void showMessage(int res) {
        showMessageRes(res);
    }

    public void showMessageText(String text) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }

    public void copyToClipboard(int labelRes, String text) {
        ClipboardManager clipboard = getSystemService(ClipboardManager.class);
        if (clipboard != null) clipboard.setPrimaryClip(ClipData.newPlainText(getString(labelRes), text));
    }

    /** A non-cancelable "checking" dialog; the coroutine it is handed dismisses it. */
    public AlertDialog showCheckingDialog() {
        AlertDialog dialog = new AlertDialog.Builder(this).setMessage(R.string.checking).setCancelable(false).create();
        dialog.show();
        return dialog;
    }

    public LinearLayout createPaddedLayout() {
        int pad = (int) (20 * getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(pad, pad / 2, pad, 0);
        return layout;
    }

    public View wrapInScrollView(View content) {
        ScrollView scroll = new ScrollView(this);
        scroll.addView(content);
        return scroll;
    }

    public TextView newTextView(CharSequence text) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextSize(15);
        return view;
    }

    public void openLink(String url) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Throwable e) {
            Log.w("vseti", "no app for " + url, e);
        }
    }

    /** Starts the first intent that resolves. */
    public void tryLaunchIntents(List<Intent> intents) {
        for (Intent intent : intents) {
            try {
                startActivity(intent);
                return;
            } catch (Throwable e) {
                // Try the next one.
            }
        }
    }

    /** Switches routing on IO; AccountCheck clears isStopping and redraws. */
    public void changeRouting(String mode) {
        isStopping = true;
        refreshUi();
        BuildersKt.launch(scope, Dispatchers.getIO(), CoroutineStart.DEFAULT, (s, c) -> AccountRefreshKt.accountCheck(this, mode, c));
    }

    /** Redeems the code typed into redeemField. */
    public void redeemCode() {
        String code = redeemField == null ? "" : redeemField.getText().toString().trim();
        if (code.isEmpty()) return;
        BuildersKt.launch(scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (s, c) -> AccountRefreshKt.accountRefresh(this, code, c));
    }

    // Members the phone listeners and actions use (MainActivityAction, ExplainAction).

    public void scheduleNoticeWork() {
        Notices.INSTANCE.schedule(this);
    }

    /** The view tree is built in onCreate; after the disclosure it is drawn afresh. */
    public void buildScreen(boolean afterDisclosure) {
        refreshUi();
    }

    /** Advanced mode (the road picker) on or off, kept in the "sections" prefs. */
    public void setAdvancedMode(boolean enabled) {
        advancedEnabled = enabled;
        getSharedPreferences("sections", MODE_PRIVATE).edit().putBoolean("advanced.mode", enabled).apply();
        // Leaving it takes "all" traffic back to the listed services (MainScreenTask 1).
        if (!enabled && profile != null && "all".equals(profile.getCircleScope())) {
            BuildersKt.launch(scope, Dispatchers.getIO(), CoroutineStart.DEFAULT, (s, c) -> MainScreenTaskKt.runMainStep(this, 1, c));
        }
        refreshUi();
    }

    /** Asks the control plane for the [transport] choice ("auto" included) on IO, then redraws. */
    public void launchCodeRequest(String networkKey, String transport) {
        BuildersKt.launch(scope, Dispatchers.getIO(), CoroutineStart.DEFAULT, (s, c) -> {
            try {
                AccountStore.INSTANCE.applyRoadChoice(this, transport, networkKey);
            } catch (Throwable e) {
                Log.w("vseti", "road choice failed", e);
            }
            runOnUiThread(this::reloadRouteList);
            return Unit.INSTANCE;
        });
    }

    /** The explanation next to a speed row; kept in infoDialog. */
    public void showInfoPopup(View anchor, int titleRes, String body) {
        if (!isActive()) return;
        infoDialog = new AlertDialog.Builder(this).setTitle(titleRes).setMessage(body)
                .setPositiveButton(R.string.close, null).show();
    }

    /**
     * Explains routing all traffic through the tunnel before switching to it ([toAll]) or back to
     * the listed services; confirming records the explanation as seen and switches.
     */
    public void showRoutingDialog(boolean toAll) {
        new AlertDialog.Builder(this).setTitle(R.string.routing_all_title).setMessage(R.string.routing_all_body)
                .setPositiveButton(R.string.routing_all_confirm, (dialog, which) -> {
                    getSharedPreferences("tunnel", MODE_PRIVATE).edit().putBoolean("ui.allTrafficExplained", true).apply();
                    changeRouting(toAll ? "all" : "list");
                })
                .setNegativeButton(android.R.string.cancel, null).show();
    }

    // The pair-tv link.

    // Support chat, notices, the update and sharing the installer: the notice taps,
    // urgent notices, the update banner and the share button.

    /** Keys in the "tunnel" prefs of the highest urgent broadcast and support seq shown (ActionRunnable 0). */
    public String broadcastSeenKey = "urgent.broadcastSeq";
    public String supportSeenKey = "urgent.supportSeq";
    public Button updateBanner;

    /** The update banner, the share button and the launch count of the notification prompt. */
    public void addUpdateAndShare(LinearLayout root) {
        // The update banner (MainActionClickListener 10) and the installer share (5).
        updateBanner = new Button(this);
        updateBanner.setAllCaps(false);
        updateBanner.setVisibility(View.GONE);
        updateBanner.setOnClickListener(new MainActionClickListener(this, 10));
        root.addView(updateBanner);
        root.addView(choiceButton(getString(R.string.share_app), new MainActionClickListener(this, 5)));
        // The launch count of the notification-permission prompt.
        NoticePrompt.INSTANCE.noteLaunch(this);
        NoticePrompt.INSTANCE.askIfEarned(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        openPendingLink();
        openNotice();
    }

    /** A vseti://pair-tv?code= link (the QR the TV shows): confirm, then link that TV to this account. */
    public void openPendingLink() {
        Intent link = handoffIntent();
        String code = link == null || link.getData() == null ? null : link.getData().getQueryParameter("code");
        if (code == null) return;
        BuildersKt.launch(scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (s, c) -> TunnelCoroutineKt.revealPendingLink(this, link, code, c));
    }

    // The title's copy of the debug rows, the help links and the overflow menu,
    // the disclosure and the first-run steps, the sessions and the kill prompt, the rating card.

    public LinearLayout ratingCard;

    /** Adds the links row to the screen. */
    public void addLinksRow(LinearLayout root) {
        titleView.setOnLongClickListener(new TitleCopyListener(this));
        LinearLayout links = new LinearLayout(this);
        links.setGravity(Gravity.CENTER);
        int[][] items = {{R.string.menu, 8}, {R.string.answers_page, 3}, {R.string.privacy, 4}, {R.string.settings_link, 17}, {R.string.store_page, 7}};
        // The row shares its width among its links, so that each one shows.
        for (int[] item : items) {
            links.addView(choiceButton(getString(item[0]), new MainActionClickListener(this, item[1])),
                    new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        }
        root.addView(links);
        ratingCard = createPaddedLayout();
        ratingCard.addView(newTextView(getString(R.string.rating_card_title)));
        int[] labels = {R.string.rating_good, R.string.rating_fine, R.string.rating_bad};
        for (RatingLevel level : RatingLevel.values()) {
            ratingCard.addView(choiceButton(getString(labels[level.ordinal()]), new TargetClickListener(5, this, level)));
        }
        ratingCard.addView(choiceButton(getString(R.string.rating_snooze), new MainActionClickListener(this, 2)));
        root.addView(ratingCard);
        debugRows = newTextView("");
        debugRows.setTextSize(11);
        root.addView(debugRows);
        debugError = newTextView("");
        debugError.setTextSize(11);
        root.addView(debugError);

        boolean accepted = "2026-10-22".equals(getSharedPreferences("disclosure", MODE_PRIVATE).getString("acceptedVersion", null));
        // An install that already holds an account is no first run.
        FirstRun.INSTANCE.begin(this, AccountStore.loadParams(this) != null, true);
        FirstRun.INSTANCE.markReached(this, AnalyticsEvent.OPENED, null);
        if (accepted) {
            scheduleNoticeWork();
            FirstRun.INSTANCE.markReached(this, AnalyticsEvent.MAIN, null);
        } else {
            showDisclosure();
        }
    }

    /** The disclosure: accepting it records the version and goes on to the main screen (MainActivityAction 5). */
    public void showDisclosure() {
        LinearLayout layout = createPaddedLayout();
        layout.addView(createBodyText(getString(R.string.disclosure_body)));
        TextView privacy = newTextView(getString(R.string.privacy));
        privacy.setOnClickListener(new MainActionClickListener(this, privacy));
        layout.addView(privacy);
        TextView more = newTextView(getString(R.string.first_run_more));
        more.setOnClickListener(new MainActionClickListener(this, 1));
        layout.addView(more);
        Button accept = new Button(this);
        accept.setText(R.string.disclosure_accept);
        layout.addView(accept);
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.disclosure_title)
                .setView(wrapInScrollView(layout)).setCancelable(false).create();
        accept.setOnClickListener(new TargetClickListener(0, this, (DisclosureAction) () -> {
            dialog.dismiss();
            new MainActivityAction(this, 5).invoke();
        }));
        confirmDialog = dialog;
        dialog.show();
    }

    /** The first-run choice: what the disclosure covers; dismissing it is a funnel step (CancelHandler 0). */
    public void showFirstRunDialog() {
        new AlertDialog.Builder(this).setTitle(R.string.first_run_title).setMessage(R.string.first_run_body)
                .setPositiveButton(R.string.close, null).setOnCancelListener(new CancelHandler(this, 0)).show();
    }

    /**
     * As on the TV: with the service neither running nor starting, a session left open is resolved and
     * queued; then, once the disclosure is accepted, the stored set is read, a support snapshot
     * queued and the queue flushed to /v1/rates.
     */
    public void resumeSessionsAndRates() {
        if (!TunnelService.isRunning() && LaunchRegistry.startPhase(this) == null) {
            String linkAt = getSharedPreferences("tunnel", MODE_PRIVATE).getString("link.at", null);
            SessionTracker.INSTANCE.flushPending(this, linkAt != null ? kotlin.text.StringsKt.toLongOrNull(linkAt) : null);
        }
        if (getSharedPreferences("disclosure", MODE_PRIVATE).contains("acceptedVersion")) {
            BuildersKt.launch(uiScope, Dispatchers.getIO(), CoroutineStart.DEFAULT, (s, c) -> {
                Params params = AccountStore.loadParams(this);
                runOnUiThread(() -> {
                    profile = params;
                    refreshUi();
                });
                LaunchRegistry.snapshotForSupport(this);
                RatesQueue.INSTANCE.flush(this);
                return Unit.INSTANCE;
            });
        }
        showKillPromptIfDue();
    }

    /** The "app keeps being killed" prompt, after two kills since it was last seen. */
    public void showKillPromptIfDue() {
        android.content.SharedPreferences prefs = getSharedPreferences("tunnel", MODE_PRIVATE);
        if (prefs.getInt("session.killCount", 0) - prefs.getInt("killprompt.seenAtCount", 0) < 2) return;
        if (promptDialog != null && promptDialog.isShowing()) return;
        LinearLayout layout = createPaddedLayout();
        layout.addView(createBodyText(getString(R.string.kill_prompt_body)));
        Button settings = new Button(this);
        settings.setText(R.string.kill_prompt_settings);
        layout.addView(settings);
        Button later = new Button(this);
        later.setText(R.string.kill_prompt_later);
        layout.addView(later);
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.kill_prompt_title).setView(layout)
                .setOnCancelListener(new CancelHandler(this, 1)).create();
        settings.setOnClickListener(new TargetClickListener(6, this, (kotlin.jvm.functions.Function0<Unit>) () -> {
            dialog.dismiss();
            tryLaunchIntents(java.util.Collections.singletonList(new Intent(android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)));
            return Unit.INSTANCE;
        }));
        later.setOnClickListener(new TargetClickListener(3, this, dialog));
        promptDialog = dialog;
        dialog.show();
    }

    /** Redraws the debug rows (when the stored set shows the panel) and the rating card. */
    public void renderDebugAndRating() {
        int panel = Boolean.FALSE.equals(Provisioning.INSTANCE.lastKnownDebugPanel(this)) ? View.GONE : View.VISIBLE;
        debugRows.setVisibility(panel);
        debugError.setVisibility(panel);
        debugRows.setText(debugPanelRows());
        String error = Status.INSTANCE.lastError(this);
        debugError.setText(error == null ? "" : error);
        ratingCard.setVisibility(ratingDue() ? View.VISIBLE : View.GONE);
    }

    /** The debug rows: the state, the last stop reason, switch note, restore and note, and the notice worker. */
    public String debugPanelRows() {
        return "state: " + Status.INSTANCE.surfaceState(this)
                + "\nstop: " + Status.INSTANCE.stopReason(this)
                + "\nswitch: " + Status.INSTANCE.switchNote(this)
                + "\nrestore: " + Status.INSTANCE.lastRestore(this)
                + "\nnote: " + Status.INSTANCE.note(this)
                + "\nnotices: " + NoticePrompt.INSTANCE.panelLine(this);
    }

    /** The rating card shows while the stored set asks, this cycle has no vote and no snooze runs ("end:cycle"). */
    public boolean ratingDue() {
        Rating rating = profile == null ? null : profile.rating;
        if (rating == null || !rating.ask) return false;
        android.content.SharedPreferences prefs = getSharedPreferences("rating", MODE_PRIVATE);
        String cycle = ":" + rating.cycle;
        if (prefs.getString("vote", "").endsWith(cycle)) return false;
        String snooze = prefs.getString("snooze", "");
        return !snooze.endsWith(cycle) || Long.parseLong(snooze.substring(0, snooze.indexOf(':'))) <= System.currentTimeMillis() / 1000;
    }

    public View createBodyText(String text) {
        return newTextView(text);
    }

    /** "Write to us": opens the support chat. */
    public View createChatLinkView() {
        TextView link = newTextView(getString(R.string.rating_write_to_us));
        link.setOnClickListener(v -> ThemeUtils.openSupport(this));
        return link;
    }

    public View createBottomSheet(View content) {
        return wrapInScrollView(content);
    }

    /** The rating text box: sending goes with the vote's level (SubmitDialogListener). */
    public void showInputDialog(int level, int titleRes, int bodyRes, int hintRes) {
        LinearLayout layout = createPaddedLayout();
        layout.addView(createBodyText(getString(bodyRes)));
        EditText input = new EditText(this);
        input.setHint(hintRes);
        layout.addView(input);
        new AlertDialog.Builder(this).setTitle(titleRes).setView(layout)
                .setPositiveButton(R.string.rating_send, new SubmitDialogListener(this, input, level))
                .setNegativeButton(R.string.rating_later, null).show();
    }

    // Members MainActionClickListener calls (update banner, speed section, guided test).

    /** MainActionClickListener's form of the speed section's redraw. */
    public void updateSpeedSection(boolean online) {
        updateSpeedSection();
    }

    /**
     * A notice tap (Notices.EXTRA_DESTINATION): the support chat, the account for the days notice, or
     * for the release notice the stored set refreshed, which shows the update banner.
     */
    public void openNotice() {
        Intent intent = handoffIntent();
        String destination = intent == null ? null : intent.getStringExtra(Notices.EXTRA_DESTINATION);
        if (destination == null) return;
        // Handled once: a recreated screen does not open it again.
        intent.removeExtra(Notices.EXTRA_DESTINATION);
        if (Notices.DESTINATION_SUPPORT.equals(destination)) ThemeUtils.openSupport(this);
        else if (Notices.DESTINATION_ACCOUNT.equals(destination)) openAccount();
        else if (Notices.DESTINATION_UPDATE.equals(destination)) syncAccount();
    }

    /**
     * The update banner as the TV draws it (ApkStage): the download's percent while it runs, else
     * "update available" when the stored set offers a newer build and the account has days.
     */
    public void renderUpdateBanner() {
        if (updateBanner == null) return;
        Progress progress = ThemeUtils.readUpdateProgress(this);
        UpdateChecker.refresh(this);
        Params params = profile;
        ApkStage stage = progress != null ? ApkStage.DOWNLOADING_APK
                : params != null && params.hasDays(System.currentTimeMillis() / 1000) && UpdateChecker.isUpdateAvailable(this) ? ApkStage.AVAILABLE : ApkStage.HIDDEN;
        updateBanner.setVisibility(stage == ApkStage.HIDDEN ? View.GONE : View.VISIBLE);
        if (stage == ApkStage.DOWNLOADING_APK) {
            String label = getString(R.string.update_downloading);
            if (progress.total > 0) label = label + "  " + getString(R.string.update_percent, Math.min((int) (progress.bytes * 100 / progress.total), 100));
            updateBanner.setText(label);
        } else {
            updateBanner.setText(R.string.update_available);
        }
    }

    /** The update banner's action (TvClickListener 3's twin): starts the download when none runs. */
    public void handleUpdateAction() {
        Params params = AccountStore.loadParams(this);
        UpdateChecker.refresh(this);
        List<String> urls = params == null || params.update == null ? java.util.Collections.emptyList() : params.update.getDownloadUrls();
        if (UpdateChecker.isUpdateAvailable(this) && ThemeUtils.readUpdateProgress(this) == null && !urls.isEmpty()) {
            ThemeUtils.startUpdateDownload(this, urls);
        }
        refreshUi();
    }

    /**
     * Urgent notices, after the unread counts (runs on IO): the newest urgent broadcast for this
     * build and the newest urgent support message not yet shown; ActionRunnable 0 shows it.
     */
    public void checkUrgentNotices(String token) {
        android.content.SharedPreferences prefs = getSharedPreferences("tunnel", MODE_PRIVATE);
        UrgentNotice notice = null;
        kotlin.jvm.internal.Ref.LongRef cursor = new kotlin.jvm.internal.Ref.LongRef();
        cursor.element = prefs.getLong(broadcastSeenKey, 0L);
        Object broadcasts = new MessageFetchCoroutine(token, cursor, null, 1).invoke(uiScope, null);
        if (broadcasts instanceof List) {
            for (Object o : (List<?>) broadcasts) {
                Broadcast b = (Broadcast) o;
                if (b.urgent && (b.untilBuild == null || BuildConfig.VERSION_CODE <= b.untilBuild)) notice = new UrgentNotice(b.seq, b.untilBuild, "broadcast", b.text);
            }
        }
        cursor.element = prefs.getLong(supportSeenKey, 0L);
        Object messages = new MessageFetchCoroutine(token, cursor, null, 0).invoke(uiScope, null);
        if (notice == null && messages instanceof List) {
            for (Object o : (List<?>) messages) {
                SupportMessage m = (SupportMessage) o;
                if (m.urgent && !m.mine) notice = new UrgentNotice(m.seq, null, "support", m.text);
            }
        }
        if (notice != null) runOnUiThread(new ActionRunnable(this, prefs, notice, 0));
    }

    // ---- Routing and path choices, service requests; the speed check ----

    /** The request list's rows and its status line, while the list screen is open. */
    public LinearLayout requestRows;
    public TextView requestListStatus;
    /** The speed section: the check (or cancel) button and the progress or the verdict. */
    public Button checkButton;
    public TextView speedView;
    public LinearLayout speedSection;
    public TextView speedHistory;
    public LinearLayout advancedSection;
    public LinearLayout choices;
    public Button advancedToggle;
    public LinearLayout roadRows;
    public LinearLayout regionChips;
    public TextView regionBanner;
    /** The stored set the road rows and region chips were drawn from. */
    private Params choicesDrawnFor;

    /**
     * The "region unavailable" banner (a tap hides it, TargetClickListener 4), the request list,
     * the advanced section (opened and closed by MainActivityAction 17) with advanced mode (10/11)
     * and, while it is on, routing (14/15), the path (12 auto, 13 manual), the guided test
     * (MainActionClickListener 9), the road rows of a manual path and the region chips; then the
     * speed section (opened and closed by MainActivityAction 8): the speed check and, on demand
     * (MainActionClickListener 11), the speed watch's background readings.
     */
    public void buildChoiceSections(LinearLayout root, float dp) {
        advancedEnabled = getSharedPreferences("sections", MODE_PRIVATE).getBoolean("advanced.mode", false);
        regionBanner = new TextView(this);
        regionBanner.setGravity(Gravity.CENTER);
        regionBanner.setOnClickListener(new TargetClickListener(4, this, regionBanner));
        root.addView(regionBanner);
        LinearLayout heads = new LinearLayout(this);
        heads.setPadding(0, (int) (16 * dp), 0, 0);
        heads.addView(actionButton(R.string.advanced_section, 17));
        heads.addView(choiceButton(getString(R.string.nav_list), v -> showServiceRequests()));
        root.addView(heads);
        advancedSection = new LinearLayout(this);
        advancedSection.setOrientation(LinearLayout.VERTICAL);
        advancedToggle = choiceButton("", v -> new MainActivityAction(this, advancedEnabled ? 10 : 11).invoke());
        advancedSection.addView(advancedToggle);
        choices = new LinearLayout(this);
        choices.setOrientation(LinearLayout.VERTICAL);
        LinearLayout routing = new LinearLayout(this);
        routing.addView(actionButton(R.string.routing_mode_list, 14));
        routing.addView(actionButton(R.string.routing_mode_all, 15));
        choices.addView(routing);
        LinearLayout path = new LinearLayout(this);
        path.addView(actionButton(R.string.path_auto, 12));
        path.addView(actionButton(R.string.path_manual, 13));
        choices.addView(path);
        choices.addView(choiceButton(getString(R.string.race_title), new MainActionClickListener(this, 9)));
        roadRows = new LinearLayout(this);
        regionChips = new LinearLayout(this);
        choices.addView(roadRows);
        choices.addView(regionChips);
        advancedSection.addView(choices);
        root.addView(advancedSection);
        root.addView(actionButton(R.string.speed_section, 8));
        speedSection = new LinearLayout(this);
        speedSection.setOrientation(LinearLayout.VERTICAL);
        checkButton = actionButton(R.string.speed_section_action, 9);
        speedSection.addView(checkButton);
        speedView = new TextView(this);
        speedView.setGravity(Gravity.CENTER);
        speedSection.addView(speedView);
        speedSection.addView(choiceButton(getString(R.string.speed_history), new MainActionClickListener(this, 11)));
        speedHistory = new TextView(this);
        speedHistory.setGravity(Gravity.CENTER);
        speedSection.addView(speedHistory);
        root.addView(speedSection);
        renderChoices();
    }

    /** The advanced section and the banner as the prefs say; road rows and region chips are drawn afresh for each new stored set. */
    public void renderChoices() {
        if (advancedSection == null) return;
        android.content.SharedPreferences sections = getSharedPreferences("sections", MODE_PRIVATE);
        advancedSection.setVisibility("open".equals(sections.getString("advanced", null)) ? View.VISIBLE : View.GONE);
        advancedToggle.setText(advancedEnabled ? R.string.advanced_mode_on : R.string.advanced_mode_off);
        choices.setVisibility(advancedEnabled ? View.VISIBLE : View.GONE);
        roadRows.setVisibility(sections.getBoolean("picker.manual", false) ? View.VISIBLE : View.GONE);
        String unavailable = getSharedPreferences("tunnel", MODE_PRIVATE).getString("region.unavailable", null);
        regionBanner.setVisibility(unavailable == null ? View.GONE : View.VISIBLE);
        if (unavailable != null) regionBanner.setText(getString(R.string.region_unavailable, unavailable));
        // A fresh install has no set until its first connect stores one.
        if (profile == null) profile = AccountStore.loadParams(this);
        Params params = profile;
        if (params == choicesDrawnFor) return;
        choicesDrawnFor = params;
        roadRows.removeAllViews();
        regionChips.removeAllViews();
        java.util.Set<String> seen = new java.util.HashSet<>();
        for (Endpoint e : params == null ? java.util.Collections.<Endpoint>emptyList() : params.endpoints) {
            if (seen.add("t:" + e.transport)) roadRows.addView(choiceButton(e.transport, new TransferCodeClickListener(this, new RoadEntry(e.transport, AppUtils.networkKey(this)), e.transport, 0)));
            if (seen.add("r:" + e.region)) regionChips.addView(choiceButton(e.region, new ClickDispatcher(1, new Chip(e.region, e.region, null, e.region.equals(params.getRegion()), true, () -> { chooseRegion(e.region); return Unit.INSTANCE; }, 0))));
        }
    }

    private Button choiceButton(String label, View.OnClickListener listener) {
        Button button = new Button(this);
        button.setAllCaps(false);
        button.setText(label);
        button.setOnClickListener(listener);
        return button;
    }

    private Button actionButton(int label, int action) {
        return choiceButton(getString(label), v -> new MainActivityAction(this, action).invoke());
    }

    /**
     * The section as the prefs say, the background readings while expanded; progress while a speed
     * check runs, then its verdict with both speeds for ten minutes.
     */
    public void updateSpeedSection() {
        if (speedView == null) return;
        speedSection.setVisibility("open".equals(getSharedPreferences("sections", MODE_PRIVATE).getString("speed", null)) ? View.VISIBLE : View.GONE);
        speedHistory.setVisibility(historyExpanded ? View.VISIBLE : View.GONE);
        speedHistory.setText(getString(R.string.speed_row_window, speedReading("speed.windowKbps")) + "\n"
                + getString(R.string.speed_row_median, speedReading("speed.medianKbps")));
        boolean measuring = LaunchRegistry.isMeasuring(this);
        checkButton.setText(measuring ? R.string.speed_section_cancel : R.string.speed_section_action);
        kotlin.Pair<Integer, Integer> progress = LaunchRegistry.measureProgress(this);
        if (progress != null) {
            speedView.setText(getString(R.string.quick_progress) + " " + progress.getFirst() + "/" + progress.getSecond());
            return;
        }
        QuickCheck check = LaunchRegistry.getQuickCheck(this);
        long age = check == null ? -1L : System.currentTimeMillis() - check.atMs;
        if (check == null || age < 0L || age >= 600_000L) {
            speedView.setText("");
            return;
        }
        int[] verdicts = {R.string.quick_verdict_works, R.string.quick_verdict_slow_exit, R.string.quick_verdict_slow_everywhere,
                R.string.quick_verdict_stalled, R.string.quick_verdict_no_internet};
        String units = getString(R.string.path_mbps);
        String text = getString(verdicts[check.verdict().ordinal()]) + "\n" + getString(R.string.quick_row_app, speedText(units, check.tunnelKbps));
        if (check.directAsked) text = text + "\n" + getString(R.string.quick_row_direct, speedText(units, check.directKbps));
        speedView.setText(text);
    }

    /** A reading the speed watch publishes (SpeedWatch.publishStats), or a dash while there is none. */
    private String speedReading(String key) {
        android.content.SharedPreferences tunnel = getSharedPreferences("tunnel", MODE_PRIVATE);
        return tunnel.contains(key) ? LaunchRegistry.formatRate((double) tunnel.getFloat(key, 0f), getString(R.string.path_mbps)) : "\u2014";
    }

    private String speedText(String units, Double kbps) {
        String formatted = kbps != null && kbps >= 16.0 ? LaunchRegistry.formatRate(kbps, units) : null;
        return formatted != null ? formatted : getString(R.string.quick_stalled);
    }

    /** The region preference (a region chip): asked on IO for the present routing mode; redraws after. */
    public void chooseRegion(String region) {
        String mode = profile != null && "all".equals(profile.getCircleScope()) ? "all" : "list";
        BuildersKt.launch(scope, Dispatchers.getIO(), CoroutineStart.DEFAULT, (s, c) -> TunnelCoroutineKt.provisionRegionPreference(this, region, mode, c));
    }

    /** The list screen: the "request a service" form above the requests and their status. */
    public void showServiceRequests() {
        float dp = getResources().getDisplayMetrics().density;
        LinearLayout layout = createPaddedLayout();
        // The services already routed, shown on demand (TargetClickListener 2).
        TextView sharedToggle = newTextView(getString(R.string.list_shared_show));
        StringBuilder names = new StringBuilder();
        ServiceCatalogue catalogue = AccountStore.INSTANCE.loadCatalogue(this);
        for (ServiceInfo info : catalogue == null ? java.util.Collections.<ServiceInfo>emptyList() : catalogue.services) {
            if (info.on && !info.hidden) names.append(info.name).append('\n');
        }
        TextView shared = newTextView(names.toString().trim());
        shared.setVisibility(View.GONE);
        sharedToggle.setOnClickListener(new TargetClickListener(2, shared, sharedToggle));
        layout.addView(sharedToggle);
        layout.addView(shared);
        EditText input = new EditText(this);
        layout.addView(input);
        Button send = new Button(this);
        send.setText(R.string.list_send);
        layout.addView(send);
        TextView sendStatus = new TextView(this);
        requestListStatus = new TextView(this);
        layout.addView(requestListStatus);
        requestRows = new LinearLayout(this);
        requestRows.setOrientation(LinearLayout.VERTICAL);
        layout.addView(requestRows);
        send.setOnClickListener(new ComposeClickListener(input, send, this, sendStatus, layout, dp));
        infoDialog = new AlertDialog.Builder(this).setTitle(R.string.nav_list).setView(wrapInScrollView(layout))
                .setPositiveButton(R.string.close, null).show();
        LinearLayout rows = requestRows;
        TextView status = requestListStatus;
        BuildersKt.launch(scope, Dispatchers.getIO(), CoroutineStart.DEFAULT, (s, c) -> {
            RoadList.refreshRoadList(this, rows, status, dp);
            return Unit.INSTANCE;
        });
    }

    // ---- The guided test (race) ----

    /** The race dialog of the guided test this screen started; null when none is up. */
    public RaceProgressDialog raceDialog;

    private final Runnable raceFill = this::fillRaceDialog;

    /**
     * Starts the guided test on the tunnel service (MainActionClickListener 9, MainDialogIndexListener
     * 6) and shows the race dialog, filled from the saved progress every half second.
     */
    public void startGuidedTest() {
        getSharedPreferences("tunnel", MODE_PRIVATE).edit().remove("guided.cancel").remove("guided.progress").apply();
        startService(new Intent(this, TunnelService.class).setAction(TunnelService.ACTION_GUIDED));
        raceDialog = (RaceProgressDialog) new MainActivityAction(this, 19).invoke();
        raceDialog.show();
        fillRaceDialog();
    }

    /** Fills the race dialog from guidedProgress until the dialog is closed. */
    public void fillRaceDialog() {
        RaceProgressDialog race = raceDialog;
        if (race == null || race.dialog == null || !isActive()) {
            raceDialog = null;
            return;
        }
        JSONObject progress = LaunchRegistry.guidedProgress(this);
        if (progress != null) race.fill(progress);
        statusView.removeCallbacks(raceFill);
        statusView.postDelayed(raceFill, 500);
    }

    // The transfer screen (the overflow menu's transfer item) and the road rows'
    // choice (TransferCodeClickListener 2, and 0/1).

    /** The transfer screen: a pasted VSETI1. code applies its doors; the own code, once doors are stored, can be copied. */
    public void showTransfer() {
        LinearLayout layout = createPaddedLayout();
        String share = getSharedPreferences("bootstrap", MODE_PRIVATE).getString("share", null);
        if (share != null) {
            byte[] sealed = Base64Utils.presentCodec.decode(share, 0, share.length());
            String own = "VSETI1." + Base64Utils.presentFallbackCodec.encode(sealed, 0, sealed.length);
            TextView ownView = newTextView(own);
            ownView.setOnClickListener(new TargetClickListener(1, this, own));
            layout.addView(ownView);
        }
        EditText input = new EditText(this);
        layout.addView(input);
        TextView status = newTextView("");
        status.setVisibility(View.GONE);
        Button apply = new Button(this);
        apply.setText(R.string.transfer_menu);
        apply.setOnClickListener(new TransferCodeClickListener(input, this, status));
        layout.addView(apply);
        layout.addView(status);
        new AlertDialog.Builder(this).setTitle(R.string.transfer_menu).setView(wrapInScrollView(layout))
                .setPositiveButton(R.string.close, null).show();
    }

    /** A road row tapped (TransferCodeClickListener 0/1): its transport, or "auto", is asked for on its network. */
    public void onRoadEntryClicked(View view, RoadEntry entry, String label) {
        launchCodeRequest(entry.networkKey, entry.transport);
    }
}

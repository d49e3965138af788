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

    /** Lives as long as the activity; cancelled in onDestroy. */
    public final CoroutineScope scope = CoroutineScopeKt.CoroutineScope(SupervisorKt.SupervisorJob(null).plus(Dispatchers.getMain()));
    /** Lives while the screen is visible: made in onResume, cancelled in onPause; the loops run here. */
    public CoroutineScope uiScope = CoroutineScopeKt.CoroutineScope(SupervisorKt.SupervisorJob(null).plus(Dispatchers.getMain()));

    /** The stored parameter set, as last loaded. */
    public Params profile;
    public String currentProfile;
    /** The "try another" latch, cleared once the tunnel is up. */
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
    /** Unread support replies and broadcasts. */
    public Pair<Integer, Integer> tempRange;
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

        setContentView(root);
        render();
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
        // The overlay of a start or stop asked for holds until the service shows it.
        if (tunnelState == Session.STARTING && running || tunnelState == Session.STOPPING && !running) tunnelState = null;
        if (tunnelState == Session.STARTING) state = TunnelState.CONNECTING;
        else if (tunnelState == Session.STOPPING) state = TunnelState.DISCONNECTING;
        if (state == TunnelState.ONLINE) advancedMode = false;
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
    }

    public void refreshUi() {
        render();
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

    /** Wipes the stored account: install token, parameter set, catalogue, redeem memory. */
    public void clearAccountData() {
        DeviceKeys.INSTANCE.identityPrefs(this).edit().remove("install-token").remove("params").remove("catalogue").commit();
        AccountStore.accountGeneration.incrementAndGet();
        RedeemMemory.INSTANCE.forget(this);
    }

    public void resetAccountState() {
        token = null;
        accountId = null;
        tempRange = null;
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

    // ---- Issue 13: the guided test (race) ----

    /** The race dialog of the guided test this screen started; null when none is up. */
    public RaceProgressDialog raceDialog;

    private final Runnable raceFill = this::fillRaceDialog;

    /**
     * Starts the guided test on the tunnel service (ActionClickListener2 9, MainDialogIndexListener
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
}

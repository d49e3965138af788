/*
 * Builds the whole TV screen in code during onCreate and then keeps it in step with the tunnel,
 * account, speed check and update state through refreshUi. refreshUi re-reads LaunchRegistry,
 * AccountStore, UpdateChecker and the "tunnel" and "update" shared preferences on each call. It
 * writes to a view only when the value differs from a cached one (lastState, lastFootnote,
 * lastReconnectText, updateText, diagnosticsShown). The tunnel actions (toggleTunnel,
 * startTunnelService, waitForConnection) call it directly after clearing lastState, and onResume
 * posts a polling task on the main-thread handler that onPause removes. onDestroy tears down the
 * handler queue, the dialogs, the progress animator and the coroutine scope. Each control gets a
 * TvClickListener with its own index, 0 through 5.
 */
package ai.zalvara.tunnel;

import ai.zalvara.vseti.R;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Objects;

import kotlin.NoWhenBranchMatchedException;
import kotlin.Pair;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.text.StringsKt;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.SupervisorKt;

/**
 * The Android TV screen: one big round dial toggles the tunnel; status, the speed
 * check, the update banner, diagnostics and phone pairing are arranged around it.
 */
public final class TvActivity extends Activity {
    /**
     * The dial toggles the tunnel and is the fallback focus target: whenever a focused button is
     * hidden, refreshUi moves focus back here so the remote never lands on nothing.
     */
    public Button dialButton;
    /**
     * The state sentence under the dial; its text comes from the state's detailResId, and it is
     * hidden when that id is 0.
     */
    public TextView sentenceView;
    /**
     * The footnote under the sentence; refreshUi writes it only when the text differs from
     * lastFootnote, and its Paint is also used to test whether a flag emoji can be drawn.
     */
    public TextView footnoteView;
    /**
     * Visible only while the state is ONLINE; refreshUi toggles it only when the dial state
     * changes.
     */
    public TextView nextStepView;
    /**
     * The "try another" button in the retry row; refreshUi shows it when
     * LineInfo.shouldOfferReconnect allows, and its click listener has index 1.
     */
    public Button reconnectButton;
    /**
     * The speed check button, shown while the tunnel runs or a measurement is in progress; its
     * label switches between the start and cancel strings.
     */
    public Button checkButton;
    /**
     * The update banner; its text is cached in updateText, and it is hidden again when the update
     * stage no longer calls for it.
     */
    public Button updateButton;
    /**
     * Shown or hidden only when the computed diagnostics condition differs from diagnosticsShown.
     */
    public Button diagnosticsButton;
    /**
     * Enabled and fully opaque only while pairingBusy is false; refreshUi applies this on every
     * call.
     */
    public Button pairPhoneButton;
    // Account card in the top-right corner: days left and the invite code.
    public LinearLayout accountBadge;
    /**
     * Shows either the plural "days left" text or the "no days" text from the stored account.
     */
    public TextView accountDays;
    /**
     * Shows the stored referral code; the whole badge is hidden when there is none.
     */
    public TextView accountCode;

    // The same dial recolors with the state.
    public final GradientDrawable dialBackground;

    /**
     * The state the dial was last painted for; setting it to null makes the next refreshUi repaint
     * the dial, caption and sentence even when the state is unchanged.
     */
    public ConnectionState lastState;
    // The text last shown in the footnote, to rebuild it only on change.
    public String lastFootnote;
    // Elapsed realtime of the last manual reconnect; null before the first one.
    public Long startElapsed;
    /**
     * While true, the reconnect button shows the busy text and is disabled; waitForConnection sets
     * it back to false when it stops waiting.
     */
    public boolean connectTimedOut;

    // The speed check views.
    public ProgressBar checkBar;
    /**
     * Container for the progress bar and its sentence; visible only while
     * LaunchRegistry.measureProgress returns a pair.
     */
    public LinearLayout checkPanel;
    /**
     * Holds the progress bar and the fixed progress sentence.
     */
    public LinearLayout checkProgress;
    /**
     * Holds the result rows for a finished check; it is visible only when a cached result under 10
     * minutes old exists.
     */
    public LinearLayout checkResult;
    /**
     * Row with the speed measured through the app.
     */
    public TextView checkApp;
    /**
     * Row with the direct speed; hidden when the cached check did not ask for a direct
     * measurement.
     */
    public TextView checkDirect;
    /**
     * Bold verdict line chosen from the check's verdict.
     */
    public TextView checkVerdict;
    /**
     * The running glide of checkBar towards 950; null means the next refresh with progress sets
     * the bar directly and may start a new glide.
     */
    public ObjectAnimator checkAnimator;
    /** Last shown "try again" text - to rebuild only when changed. */
    public String lastReconnectText;

    /** Last update banner text - to rebuild only when changed. */
    public String updateText;

    /** Is the diagnostics button already shown (toggle when its condition changes). */
    public boolean diagnosticsShown;

    /** The diagnostics dialog, if open (closed on destroy and when the button hides). */
    public Dialog diagnosticsDialog;

    /** While true, the pair-phone button is disabled. */
    public boolean pairingBusy;
    /** Another dialog that is closed on destroy. */
    public Dialog destroyDialog;
    public Dialog pendingPairingPanel;

    /** Last time the background sync was launched; it runs at most once a minute. */
    public long lastPollTime;

    /**
     * One second, kept as a final field on the activity.
     */
    public final long pollDelayMs = 1_000L;
    /**
     * Bound to the main looper, so every posted wait and the polling task run on the UI thread and
     * may touch views; onDestroy clears its whole queue.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Main-dispatcher scope with a SupervisorJob, so a failing child coroutine does not cancel the
     * others; onDestroy cancels the whole scope.
     */
    public final CoroutineScope scope = CoroutineScopeKt.CoroutineScope(SupervisorKt.SupervisorJob(null).plus(Dispatchers.getMain()));
    /** State polling, started in onResume and stopped in onPause. */
    public final DispatchTask pollRunnable = new DispatchTask(1, this);

    /**
     * The dial fill is created here, before onCreate, so the final field exists when onCreate
     * layers it under the ring; its color is set only later by refreshUi.
     */
    public TvActivity() {
        GradientDrawable d = new GradientDrawable();
        d.setShape(GradientDrawable.OVAL);
        this.dialBackground = d;
    }

    /** Manual reconnect: restarts the service and waits for the link from now on. */
    public static void restartConnect(TvActivity activity) {
        // startElapsed is set before the service starts because startTunnelService calls refreshUi, and
        // shouldOfferReconnect there must already see the new start time.
        activity.startElapsed = SystemClock.elapsedRealtime();
        // startTunnelService(false) marks this as the first attempt, so a failure is logged with
        // the plain "start: " prefix.
        activity.startTunnelService(false);
        // Reads back the time just stored, so the 6 s and 12 s thresholds in waitForConnection
        // count from the moment of the click.
        Long startedAt = activity.startElapsed;
        // retry is false so that waitForConnection may still make its one extra start after 6 s.
        activity.waitForConnection(startedAt, false);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // Must run before any window or view calls.
        super.onCreate(savedInstanceState);

        // Keeps the TV screen from dimming or sleeping while this activity is in front.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Density converts dp to pixels in the rest of onCreate; for example, 24 dp at density 2.0
        // gives 48 px.
        float dp = getResources().getDisplayMetrics().density;
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // The dial is sized from the shorter screen side; for example, on a 1920x1080 display the
        // dial is 1080 / 3 = 360 px square.
        int shortSide = Math.min(metrics.widthPixels, metrics.heightPixels);

        // The big round dial: a state-colored disc with a white ring shown on focus.
        Button dial = new Button(this);
        // A square size makes the oval drawables render as a circle.
        dial.setLayoutParams(new LinearLayout.LayoutParams((int) (shortSide / 3f), (int) (shortSide / 3f)));
        GradientDrawable ring = new GradientDrawable();
        ring.setShape(GradientDrawable.OVAL);
        ring.setColor(Color.TRANSPARENT);
        ring.setStroke((int) (3 * dp), Color.WHITE);
        // Layer 0 is the state-colored fill and layer 1 is the white ring drawn on top of it.
        LayerDrawable dialDrawable = new LayerDrawable(new Drawable[]{dialBackground, ring});
        // Tagging the ring layer with android.R.id.background is what lets updateFocusRing find it
        // and fade it in or out; without the id the ring would always show.
        dialDrawable.setId(1, android.R.id.background);
        dial.setBackground(dialDrawable);
        dial.setAllCaps(false);
        dial.setTextColor(Color.WHITE);
        dial.setTextSize(22);
        // Removing the state list animator drops the default button elevation and press animation,
        // so the flat disc does not shift on focus or press.
        dial.setStateListAnimator(null);
        // Index 0 identifies the dial to the shared click listener.
        dial.setOnClickListener(new TvClickListener(this, 0));
        dialButton = dial;

        TextView sentence = new TextView(this);
        LinearLayout.LayoutParams sentenceParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        sentenceParams.topMargin = (int) (24 * dp);
        sentence.setLayoutParams(sentenceParams);
        sentence.setGravity(Gravity.CENTER);
        // An alpha of 217 out of 255 is about 85% opaque white.
        sentence.setTextColor(Color.argb(217, 255, 255, 255));
        sentence.setTextSize(16);
        sentenceView = sentence;

        TextView footnote = new TextView(this);
        LinearLayout.LayoutParams footnoteParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        footnoteParams.topMargin = (int) (10 * dp);
        footnote.setLayoutParams(footnoteParams);
        footnote.setGravity(Gravity.CENTER);
        // An alpha of 150 is about 59% opaque, dimmer than the sentence above it.
        footnote.setTextColor(Color.argb(150, 255, 255, 255));
        footnote.setTextSize(14);
        footnoteView = footnote;

        // Shown only while online.
        TextView nextStep = new TextView(this);
        LinearLayout.LayoutParams nextParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        nextParams.topMargin = (int) (40 * dp);
        nextStep.setLayoutParams(nextParams);
        nextStep.setGravity(Gravity.CENTER);
        nextStep.setTextColor(Color.argb(230, 255, 255, 255));
        nextStep.setTextSize(18);
        // The text is fixed; only its visibility changes, in refreshUi.
        nextStep.setText(R.string.tv_next_step);
        nextStep.setVisibility(View.GONE);
        nextStepView = nextStep;

        // btnPadH (20 dp) and btnPadV (8 dp) are reused below as margins as well as padding.
        int btnPadH = (int) (20 * dp);
        int btnPadV = (int) (8 * dp);
        Button reconnect = new Button(this);
        LinearLayout.LayoutParams reconParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Side margins of 8 dp keep the reconnect and check buttons apart when both share the
        // retry row.
        reconParams.setMarginStart(btnPadV); reconParams.setMarginEnd(btnPadV);
        reconnect.setLayoutParams(reconParams);
        reconnect.setAllCaps(false);
        reconnect.setGravity(Gravity.CENTER);
        reconnect.setTextColor(Color.WHITE);
        reconnect.setTextSize(15);
        // Each button gets its own drawable instance because updateFocusRing changes the ring
        // alpha on the instance; a shared one would light up the ring on every button that uses
        // it.
        reconnect.setBackground(makeBluePillBackground());
        reconnect.setPadding(btnPadH, btnPadV, btnPadH, btnPadV);
        reconnect.setStateListAnimator(null);
        // Starts hidden; refreshUi decides when to show it.
        reconnect.setVisibility(View.GONE);
        // Index 1 identifies the reconnect button to the shared click listener.
        reconnect.setOnClickListener(new TvClickListener(this, 1));
        reconnectButton = reconnect;

        // Speed check button.
        Button check = new Button(this);
        LinearLayout.LayoutParams checkParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        checkParams.setMarginStart(btnPadV); checkParams.setMarginEnd(btnPadV);
        check.setLayoutParams(checkParams);
        check.setAllCaps(false);
        check.setGravity(Gravity.CENTER);
        check.setTextColor(Color.WHITE);
        check.setTextSize(16);
        // The grey pill carries the same ring layer id, so the focus ring works here too.
        check.setBackground(makeGreyPillBackground());
        check.setPadding((int) (28 * dp), (int) (12 * dp), (int) (28 * dp), (int) (12 * dp));
        check.setStateListAnimator(null);
        check.setVisibility(View.GONE);
        // Index 2 identifies the speed check button.
        check.setOnClickListener(new TvClickListener(this, 2));
        checkButton = check;

        // Progress of a running speed check, in thousandths.
        ProgressBar bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        bar.setIndeterminate(false);
        // With a maximum of 1000, a progress fraction of 0.42 from startProgress becomes 420, and
        // the 950 glide target is 95%.
        bar.setMax(1000);
        checkBar = bar;

        LinearLayout progressBox = new LinearLayout(this);
        progressBox.setOrientation(LinearLayout.VERTICAL);
        // Hidden until a measurement reports progress.
        progressBox.setVisibility(View.GONE);
        progressBox.addView(checkBar, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView progressSentence = new TextView(this);
        progressSentence.setText(R.string.quick_progress);
        progressSentence.setTextColor(Color.argb(150, 255, 255, 255));
        progressSentence.setTextSize(14);
        LinearLayout.LayoutParams sentenceLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        sentenceLp.topMargin = (int) (4 * dp);
        progressBox.addView(progressSentence, sentenceLp);
        // Kept as a field so refreshUi can show or hide the whole progress group at once.
        checkProgress = progressBox;

        // The measurement report: app speed, direct speed and the verdict.
        checkApp = new TextView(this);
        checkApp.setTextColor(Color.argb(185, 255, 255, 255));
        checkApp.setTextSize(14);
        checkDirect = new TextView(this);
        checkDirect.setTextColor(Color.argb(185, 255, 255, 255));
        checkDirect.setTextSize(14);
        checkVerdict = new TextView(this);
        checkVerdict.setTextColor(Color.WHITE);
        checkVerdict.setTextSize(16);
        // Keeps the existing typeface family and only adds bold.
        checkVerdict.setTypeface(checkVerdict.getTypeface(), android.graphics.Typeface.BOLD);
        LinearLayout resultBox = new LinearLayout(this);
        resultBox.setOrientation(LinearLayout.VERTICAL);
        // Hidden until refreshUi finds a fresh cached result.
        resultBox.setVisibility(View.GONE);
        resultBox.addView(checkApp);
        resultBox.addView(checkDirect);
        LinearLayout.LayoutParams verdictLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        verdictLp.topMargin = (int) (4 * dp);
        resultBox.addView(checkVerdict, verdictLp);
        checkResult = resultBox;

        // Speed check panel in the top-left corner.
        LinearLayout speedPanel = new LinearLayout(this);
        speedPanel.setOrientation(LinearLayout.VERTICAL);
        // Not focusable, so D-pad navigation skips the card and only reaches buttons.
        speedPanel.setFocusable(false);
        speedPanel.setPadding((int) (14 * dp), (int) (11 * dp), (int) (14 * dp), (int) (11 * dp));
        speedPanel.setBackground(makeCardBackground());
        // Hidden until there is progress or a recent result to show.
        speedPanel.setVisibility(View.GONE);
        speedPanel.addView(progressBox, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        speedPanel.addView(resultBox, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        checkPanel = speedPanel;

        // The update banner: an amber pill.
        Button update = new Button(this);
        LinearLayout.LayoutParams updateParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        updateParams.topMargin = (int) (28 * dp);
        update.setLayoutParams(updateParams);
        update.setAllCaps(false);
        update.setTextColor(Color.WHITE);
        update.setTextSize(16);
        // The ring width in dp, multiplied by density below; at density 1.5 this gives (int) 4.5 =
        // 4 px.
        float pillStroke = 3;
        float updDp = getResources().getDisplayMetrics().density;
        GradientDrawable updFill = new GradientDrawable();
        updFill.setShape(GradientDrawable.RECTANGLE);
        // A radius far larger than the button height keeps the ends fully rounded whatever height
        // the text produces.
        updFill.setCornerRadius(999f);
        // An opaque dark amber fill.
        updFill.setColor(Color.argb(255, 120, 82, 0));
        GradientDrawable updRing = new GradientDrawable();
        updRing.setShape(GradientDrawable.RECTANGLE);
        updRing.setCornerRadius(999f);
        updRing.setColor(Color.TRANSPARENT);
        updRing.setStroke((int) (updDp * pillStroke), Color.WHITE);
        LayerDrawable updatePill = new LayerDrawable(new Drawable[]{updFill, updRing});
        // Gives the banner the same focus ring behaviour as the other pills.
        updatePill.setId(1, android.R.id.background);
        update.setBackground(updatePill);
        update.setPadding((int) (28 * dp), (int) (12 * dp), (int) (28 * dp), (int) (12 * dp));
        update.setStateListAnimator(null);
        // Hidden until refreshUi finds a download running or an update available.
        update.setVisibility(View.GONE);
        // Index 3 identifies the update banner.
        update.setOnClickListener(new TvClickListener(this, 3));
        updateButton = update;

        // The diagnostics button: a grey pill, only shown when diagnostics are allowed.
        Button diagnostics = new Button(this);
        LinearLayout.LayoutParams diagnosticsParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Reuses the 20 dp value as the gap above the diagnostics pill.
        diagnosticsParams.topMargin = btnPadH;
        diagnostics.setLayoutParams(diagnosticsParams);
        diagnostics.setAllCaps(false);
        diagnostics.setGravity(Gravity.CENTER);
        diagnostics.setTextColor(Color.WHITE);
        diagnostics.setTextSize(16);
        diagnostics.setText(getString(R.string.tv_diagnostics_button));
        diagnostics.setBackground(makeGreyPillBackground());
        diagnostics.setPadding((int) (28 * dp), (int) (12 * dp), (int) (28 * dp), (int) (12 * dp));
        diagnostics.setStateListAnimator(null);
        // Starts hidden, which matches diagnosticsShown starting as false.
        diagnostics.setVisibility(View.GONE);
        // Index 4 identifies the diagnostics button.
        diagnostics.setOnClickListener(new TvClickListener(this, 4));
        diagnosticsButton = diagnostics;
        // The phone pairing button: blue pill, always visible inside the account card.
        Button pairPhone = new Button(this);
        LinearLayout.LayoutParams pairParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        pairParams.topMargin = (int) (6 * dp);
        pairPhone.setLayoutParams(pairParams);
        pairPhone.setAllCaps(false);
        pairPhone.setGravity(Gravity.CENTER);
        pairPhone.setTextColor(Color.WHITE);
        pairPhone.setTextSize(14);
        // Allows a long localized label to wrap onto a second line instead of being cut.
        pairPhone.setMaxLines(2);
        pairPhone.setText(getString(R.string.tv_pair_button));
        pairPhone.setBackground(makeBluePillBackground());
        pairPhone.setPadding((int) (16 * dp), (int) (9 * dp), (int) (16 * dp), (int) (9 * dp));
        pairPhone.setStateListAnimator(null);
        // Index 5 identifies the pairing button.
        pairPhone.setOnClickListener(new TvClickListener(this, 5));
        pairPhoneButton = pairPhone;

        // The account card: pairing, days left and the invite code.
        TextView cardTitle = new TextView(this);
        cardTitle.setText(getString(R.string.tv_pair_card_title));
        cardTitle.setTextColor(Color.WHITE);
        cardTitle.setTextSize(15);
        cardTitle.setTypeface(cardTitle.getTypeface(), android.graphics.Typeface.BOLD);

        TextView cardBody = new TextView(this);
        cardBody.setText(getString(R.string.tv_pair_card_body));
        cardBody.setTextColor(Color.argb(185, 255, 255, 255));
        cardBody.setTextSize(12);

        TextView accountHeading = new TextView(this);
        accountHeading.setText(getString(R.string.tv_pair_current_account));
        accountHeading.setTextColor(Color.argb(185, 255, 255, 255));
        accountHeading.setTextSize(12);

        TextView days = new TextView(this);
        days.setTextColor(Color.WHITE);
        days.setTextSize(15);
        days.setTypeface(days.getTypeface(), android.graphics.Typeface.BOLD);
        accountDays = days;

        TextView codeLabel = new TextView(this);
        codeLabel.setText(getString(R.string.tv_invite_code_label));
        codeLabel.setTextColor(Color.argb(185, 255, 255, 255));
        codeLabel.setTextSize(12);

        TextView code = new TextView(this);
        code.setTextColor(Color.WHITE);
        code.setTypeface(android.graphics.Typeface.MONOSPACE);
        code.setTextSize(20);
        // Extra letter spacing makes each character of the code stand apart when read from a
        // distance.
        code.setLetterSpacing(0.06f);
        accountCode = code;

        TextView badgeNote = new TextView(this);
        // The fixed count 90 both selects the plural form and fills the number in the text.
        badgeNote.setText(badgeNote.getResources().getQuantityString(R.plurals.referral_note_short, 90, 90));
        badgeNote.setTextColor(Color.argb(185, 255, 255, 255));
        badgeNote.setTextSize(12);
        // Caps the note at 360 dp so it wraps inside the card.
        badgeNote.setMaxWidth((int) (360 * dp));

        LinearLayout badge = new LinearLayout(this);
        badge.setOrientation(LinearLayout.VERTICAL);
        // Not focusable, like the speed panel; only the pairing button inside takes focus.
        badge.setFocusable(false);
        badge.setPadding((int) (14 * dp), (int) (11 * dp), (int) (14 * dp), (int) (11 * dp));
        badge.setBackground(makeCardBackground());
        // Hidden until refreshUi finds a referral code.
        badge.setVisibility(View.GONE);
        badge.addView(cardTitle);
        // The pairing button sits directly under the title, above the explanation text.
        badge.addView(pairPhone);
        LinearLayout.LayoutParams bodyParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        bodyParams.topMargin = (int) (6 * dp);
        badge.addView(cardBody, bodyParams);
        LinearLayout.LayoutParams accountHeadingParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        accountHeadingParams.topMargin = (int) (13 * dp);
        badge.addView(accountHeading, accountHeadingParams);
        badge.addView(days);
        LinearLayout.LayoutParams codeLabelParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        codeLabelParams.topMargin = btnPadV;
        badge.addView(codeLabel, codeLabelParams);
        badge.addView(code);
        LinearLayout.LayoutParams badgeNoteParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        badgeNoteParams.topMargin = (int) (5 * dp);
        badge.addView(badgeNote, badgeNoteParams);
        accountBadge = badge;

        // The centered column with the dial and its controls.
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        // Centers each child horizontally inside the column.
        column.setGravity(Gravity.CENTER);
        column.addView(dialButton);
        column.addView(sentenceView);
        column.addView(footnoteView);
        column.addView(nextStepView);
        // The reconnect and check buttons share one horizontal row, so they stand side by side
        // when both are visible.
        LinearLayout retryRow = new LinearLayout(this);
        retryRow.setOrientation(LinearLayout.HORIZONTAL);
        retryRow.setGravity(Gravity.CENTER);
        retryRow.addView(reconnectButton);
        retryRow.addView(checkButton);
        LinearLayout.LayoutParams retryParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        retryParams.topMargin = (int) (16 * dp);
        column.addView(retryRow, retryParams);
        column.addView(update);
        column.addView(diagnostics);

        TextView version = new TextView(this);
        version.setTextSize(11);
        // 35% opacity keeps the version label in the background.
        version.setAlpha(0.35f);
        version.setTextColor(Color.WHITE);
        version.setText("0.1.0 (125002033)");

        android.widget.FrameLayout root = new android.widget.FrameLayout(this);
        // The screen background color comes from LineInfo.screenBackgroundColor.
        root.setBackgroundColor(LineInfo.screenBackgroundColor(this));
        root.setLayoutParams(new android.view.ViewGroup.LayoutParams(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT));
        // 5% inset from every edge for TV overscan.
        int displayW = metrics.widthPixels;
        int displayH = metrics.heightPixels;
        // For example, 5% of 1920 x 1080 is 96 px on the left and right and 54 px at the top and
        // bottom.
        int safeSideX = (int) (displayW * 0.05f);
        int safeSideY = (int) (displayH * 0.05f);
        root.setPadding(safeSideX, safeSideY, safeSideX, safeSideY);
        // The dial column is centered inside the padded area.
        root.addView(column, new android.widget.FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER));
        // The account card takes 30% of the display width, e.g. 576 px on a 1920 px wide screen,
        // and is anchored to the top end corner.
        root.addView(accountBadge, new android.widget.FrameLayout.LayoutParams(
                (int) (displayW * 0.3f), ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        // The speed panel mirrors the account card at the top start corner, with the same width.
        root.addView(checkPanel, new android.widget.FrameLayout.LayoutParams(
                (int) (displayW * 0.3f), ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.START));
        root.addView(version, new android.widget.FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.START));
        // The views must be attached before the focus request below can take effect.
        setContentView(root);

        // Only whether an account could be loaded matters here; it is passed to FirstRun.begin.
        Params knownAccount = AccountStore.loadParams(this);
        boolean hasAccount = knownAccount != null;
        // begin is called before the two markReached calls, so the OPENED and MAIN marks are
        // recorded after it.
        FirstRun.INSTANCE.begin(this, hasAccount, false);
        FirstRun.INSTANCE.markReached(this, AnalyticsEvent.OPENED, null);
        FirstRun.INSTANCE.markReached(this, AnalyticsEvent.MAIN, null);

        // The remote needs a focused control to start from.
        dial.requestFocus();
    }

    @Override
    public final void onResume() {
        super.onResume();

        // Pending session data is flushed only when the service is not running and LaunchRegistry
        // has no start phase recorded.
        if (!TunnelService.isRunning() && LaunchRegistry.startPhase(this) == null) {
            SharedPreferences prefs = getSharedPreferences("tunnel", Context.MODE_PRIVATE);
            String linkAt = prefs.getString("link.at", null);
            // The stored "link.at" text is parsed with toLongOrNull, so a missing or non-numeric
            // value reaches flushPending as null instead of throwing.
            SessionTracker.INSTANCE.flushPending(this, linkAt != null ? StringsKt.toLongOrNull(linkAt) : null);
        }

        // Each return to the screen puts the remote's focus back on the dial.
        dialButton.requestFocus();

        // Restart the state polling and force a full redraw.
        lastState = null;
        // Clearing both caches makes the first poll after resume rewrite the dial and the
        // footnote.
        lastFootnote = null;
        // Removing before posting keeps a second onResume from starting a second, parallel polling
        // chain.
        handler.removeCallbacks(pollRunnable);
        handler.post(pollRunnable);

        // The background sync runs at most once a minute.
        if (SystemClock.elapsedRealtime() - lastPollTime < 60_000) return;
        lastPollTime = SystemClock.elapsedRealtime();
        // The coroutine runs on the main dispatcher inside scope, so it ends when onDestroy
        // cancels the scope.
        BuildersKt.launch(scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (s, c) -> TvPairingFlowKt.checkOperator(this, c));
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Only the polling task is removed here; waits posted by waitForConnection stay queued
        // until onDestroy.
        handler.removeCallbacks(pollRunnable);
    }

    @Override
    public final void onDestroy() {
        // Dialogs are dismissed, the animator is cancelled and the posted waits are removed here
        // so none of them outlives the activity.
        handler.removeCallbacksAndMessages(null);
        if (diagnosticsDialog != null) diagnosticsDialog.dismiss();
        if (destroyDialog != null) destroyDialog.dismiss();
        if (checkAnimator != null) checkAnimator.cancel();
        // Cancels the sync and any other coroutine still running in scope.
        CoroutineScopeKt.cancel(scope, null);
        super.onDestroy();
    }

    public final void toggleTunnel() {
        // The running flag decides both whether consent is needed and which action is sent.
        boolean isRunning = LaunchRegistry.isTunnelRunning(this);
        // VpnService.prepare returns an Intent while the user has not yet granted VPN consent and
        // null once it has; consent is only asked for when starting.
        if (!isRunning && VpnService.prepare(this) != null) {
            FirstRun.INSTANCE.markReached(this, AnalyticsEvent.CONSENT_SHOWN, null);
            // Request code 7001 is the one onActivityResult matches to resume the toggle.
            startActivityForResult(VpnService.prepare(this), 7001);
            return;
        }
        // A running tunnel is stopped and a stopped one is started.
        String action = isRunning ? "ai.zalvara.tunnel.STOP" : "ai.zalvara.tunnel.START";
        // Both origin extras are attached whichever action is sent.
        Intent svcIntent = new Intent(this, TunnelService.class).setAction(action)
                .putExtra("stopOrigin", "tv")
                .putExtra("startOrigin", "tv");
        // On API 26 and above the start goes through NotificationHelper.startForegroundCompat;
        // older versions use plain startService.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationHelper.startForegroundCompat(this, svcIntent);
        } else {
            startService(svcIntent);
        }
        // Forces refreshUi to repaint the dial even when the state read back is unchanged.
        lastState = null;
        refreshUi();
    }

    // Starts the tunnel service again; a failure is stored as the last error.
    public final void startTunnelService(boolean isSecondAttempt) {
        // The application context is used both to build the intent and to start the service.
        Context context = getApplicationContext();
        Throwable err = null;
        try {
            Intent serviceIntent = new Intent(context, TunnelService.class).setAction("ai.zalvara.tunnel.START")
                    .putExtra("startOrigin", "again");
            if (Build.VERSION.SDK_INT >= 26) {
                NotificationHelper.startForegroundCompat(context, serviceIntent);
            } else {
                context.startService(serviceIntent);
            }
        } catch (Throwable th) {
            err = th;
        }
        if (err != null) {
            // The prefix tells the stored error apart; for example, a failure on the second
            // attempt is stored as "start (retry): " followed by the exception text.
            LaunchRegistry.fail(this, (isSecondAttempt ? "start (retry): " : "start: ") + err);
        }
        // Forced repaint, as in toggleTunnel.
        lastState = null;
        refreshUi();
    }

    // Polls every 200 ms until the tunnel runs. After 6 s without a link the service is
    // started once more; after 12 s the wait gives up.
    public final void waitForConnection(long startedAt, boolean retry) {
        // Success ends the chain: nothing is reposted, and the timeout flag is cleared before the
        // repaint.
        if (LaunchRegistry.isTunnelRunning(this)) {
            connectTimedOut = false;
            lastState = null;
            refreshUi();
            return;
        }
        // Measured on the elapsed-realtime clock, so wall-clock changes do not affect the
        // thresholds.
        long elapsed = SystemClock.elapsedRealtime() - startedAt;
        // For example, at 6.2 s with retry false the service is started a second time and the wait
        // continues through ActivityRunnable, which receives only startedAt.
        if (!retry && elapsed >= 6000) {
            startTunnelService(true);
            handler.postDelayed(new ActivityRunnable(this, startedAt), 200);
            return;
        }
        // A call with retry false and elapsed already past 6 s takes the branch above first, so
        // this 12 s stop is reached only when retry is true.
        if (elapsed >= 12000) {
            connectTimedOut = false;
            lastState = null;
            refreshUi();
            return;
        }
        // Below both thresholds the same start time and retry flag are carried into the next check
        // 200 ms later.
        handler.postDelayed(new DeferredCall(this, startedAt, retry), 200);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Once consent is granted, prepare returns null, so the repeated toggle goes on to start
        // the service.
        if (requestCode == 7001 && resultCode == RESULT_OK) {
            FirstRun.INSTANCE.markReached(this, AnalyticsEvent.CONSENT_OK, null);
            toggleTunnel();
        } else if (requestCode == 7001) {
            FirstRun.INSTANCE.markReached(this, AnalyticsEvent.CONSENT_DENIED, null);
        }
    }

    public final void refreshUi() {
        // The state is read once and used for the analytics mark, the footnote, the narration
        // check and the dial.
        ConnectionState state = LaunchRegistry.tunnelStatus(this);
        if (state == ConnectionState.ONLINE) {
            // markReached is called on every refresh while the state is ONLINE.
            FirstRun.INSTANCE.markReached(this, AnalyticsEvent.ONLINE, null);
        }

        // Only the focused control shows its white ring.
        updateFocusRing(dialButton);
        updateFocusRing(reconnectButton);
        updateFocusRing(checkButton);
        updateFocusRing(updateButton);
        updateFocusRing(diagnosticsButton);
        updateFocusRing(pairPhoneButton);

        // The footnote: transport, region and online time while online.
        Params accountInfo;
        // A failure to read the stored account is treated the same as having no account.
        try {
            accountInfo = AccountStore.storedParams(this);
        } catch (Throwable th) {
            accountInfo = null;
        }
        String onlineSinceText = getSharedPreferences("tunnel", Context.MODE_PRIVATE).getString("link.onlineSince", null);
        // The stored value is in seconds, like nowSeconds; for example, an onlineSince of 1000 and
        // a now of 4600 gives 3600 s for formatDuration.
        Long onlineSince = onlineSinceText != null ? StringsKt.toLongOrNull(onlineSinceText) : null;
        long nowSeconds = System.currentTimeMillis() / 1000;
        boolean hasAccount = accountInfo != null;
        Integer days = (accountInfo == null) ? null : accountInfo.daysLeft();
        String dayWord = getString(R.string.dur_day_short);
        String hourWord = getString(R.string.dur_hour_short);
        LineInfo line;
        if (state == ConnectionState.ONLINE) {
            // A negative difference, for example after the clock moved back, hides the timer
            // instead of showing a negative duration.
            if (onlineSince != null && nowSeconds - onlineSince >= 0L) {
                line = new Timer(LaunchRegistry.formatDuration(nowSeconds - onlineSince, dayWord, hourWord));
            } else {
                line = LineKind.HIDDEN;
            }
        } else if (state == ConnectionState.OFF && hasAccount && days == null) {
            line = LineKind.NO_ACCOUNT_DAYS;
        } else {
            line = LineKind.HIDDEN;
        }
        String footnote;
        if (line instanceof Timer) {
            String transport = getSharedPreferences("tunnel", Context.MODE_PRIVATE).getString("path.transport", null);
            if (transport == null) {
                // Without a stored transport, "ssh" is used for the label.
                transport = "ssh";
            }
            String region = getSharedPreferences("tunnel", Context.MODE_PRIVATE).getString("path.region", null);
            String regionLabel;
            if (region != null) {
                String nonBlankRegion = !StringsKt.isBlank(region) ? region : null;
                // The resource key is built from the text before the first '-', or from the whole
                // region when there is none: "de-1" gives "region_de" and "fi" gives "region_fi".
                String key = nonBlankRegion != null ? "region_".concat(StringsKt.substringBefore(nonBlankRegion, '-', nonBlankRegion)) : null;
                // getIdentifier returns 0 when no string resource has that name, and then the raw
                // region text is shown.
                int resId = key == null ? 0 : getResources().getIdentifier(key, "string", getPackageName());
                regionLabel = resId != 0 ? getString(resId) : region;
            } else {
                regionLabel = null;
            }
            // The flag replaces the region name only if the font can draw it.
            String flag = LaunchRegistry.flagEmoji(region);
            // hasGlyph checks that the footnote's font can draw the whole emoji sequence, so an
            // unsupported flag never appears as empty boxes.
            if (flag != null && footnoteView.getPaint().hasGlyph(flag)) {
                regionLabel = flag;
            }
            // The timer text comes from the Timer built above for the ONLINE state.
            footnote = LaunchRegistry.pathLabel(transport, regionLabel, ((Timer) line).text);
        } else if (line.equals(LineKind.NO_ACCOUNT_DAYS)) {
            footnote = getString(R.string.account_days_none);
        } else {
            // Any LineInfo other than the three handled raises NoWhenBranchMatchedException.
            if (!line.equals(LineKind.HIDDEN)) {
                throw new NoWhenBranchMatchedException();
            }
            footnote = null;
        }
        // Objects.equals handles a null footnote, and the text and visibility change only when the
        // value differs from the last one shown.
        if (!Objects.equals(footnote, lastFootnote)) {
            lastFootnote = footnote;
            footnoteView.setText(footnote != null ? footnote : "");
            footnoteView.setVisibility(footnote == null ? View.GONE : View.VISIBLE);
        }
        // The account badge is shown only when there is an invite code.
        Params shared;
        // The account is read again here; a read failure hides the badge.
        try {
            shared = AccountStore.storedParams(this);
        } catch (Throwable th) {
            shared = null;
        }
        String code = (shared == null) ? null : shared.referralCode;
        // Without a referral code the badge is hidden, even when days are known.
        if (code == null) {
            accountBadge.setVisibility(View.GONE);
        } else {
            Integer days2 = shared.daysLeft();
            // The day count is both the plural quantity and the format argument; a null count
            // shows the "no days" text instead.
            accountDays.setText(days2 == null
                    ? getString(R.string.account_days_none)
                    : getResources().getQuantityString(R.plurals.account_days_left, days2.intValue(), days2));
            accountCode.setText(code);
            accountBadge.setVisibility(View.VISIBLE);
        }

        long uptimeNow = SystemClock.elapsedRealtime();
        boolean serviceRunning = LaunchRegistry.isTunnelRunning(this);
        boolean timedOut = this.connectTimedOut;
        Run startRun = LaunchRegistry.startPhase(this);
        // A start time of 0 is passed on as null, meaning no start phase is recorded.
        long connectingSince = startRun != null ? startRun.startedAtMs : 0L;
        // The inputs are the current uptime, whether the service runs, the timeout flag, the start
        // phase time and startElapsed, which is null before the first manual reconnect.
        boolean probeOngoing = LineInfo.shouldOfferReconnect(uptimeNow, serviceRunning, timedOut,
                connectingSince > 0L ? Long.valueOf(connectingSince) : null, startElapsed);
        // A non-null narration note blocks the reconnect offer unless the wait has timed out; the
        // second argument is true while the state is CONNECTING or CHECKING.
        boolean manualOnly = LaunchRegistry.getNarrationNote(this,
                (state == ConnectionState.CONNECTING || state == ConnectionState.CHECKING)) != null;
        if (probeOngoing && (this.connectTimedOut || !manualOnly)) {
            CharSequence probeSentence;
            String probeText;
            if (this.connectTimedOut) {
                probeText = getString(R.string.try_another_busy);
                probeSentence = probeText;
            } else {
                // The question and the action are joined with a newline, so the button shows two
                // lines.
                probeText = ViewFactory.addThreeStrings(getString(R.string.try_another_question), "\n",
                        getString(R.string.try_another_action));
                probeSentence = probeText;
            }
            // probeSentence is still a plain String here, so the comparison with the cached text
            // is a plain string comparison, and the styling is rebuilt only when the text changes.
            if (!Objects.equals(probeSentence, lastReconnectText)) {
                lastReconnectText = probeText;
                if (!this.connectTimedOut) {
                    // The question line is dimmed, the action line stays bright.
                    String question = getString(R.string.try_another_question);
                    // The span covers only the question's characters: for a question of 20
                    // characters, indices 0 to 19 are dimmed, and the newline and action line keep
                    // the button's white.
                    SpannableString styled = new SpannableString(probeSentence);
                    styled.setSpan(new ForegroundColorSpan(Color.argb(217, 255, 255, 255)), 0,
                            question.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    probeSentence = styled;
                }
                reconnectButton.setText(probeSentence);
            }
            // Given the condition that shows the button, this equals !connectTimedOut, because a
            // missing timeout already implies that there is no narration note.
            boolean enableReconnect = !this.connectTimedOut && !manualOnly;
            reconnectButton.setEnabled(enableReconnect);
            reconnectButton.setAlpha(enableReconnect ? 1.0f : 0.5f);
            if (reconnectButton.getVisibility() != View.VISIBLE) {
                reconnectButton.setVisibility(View.VISIBLE);
            }
        } else {
            if (reconnectButton.getVisibility() != View.GONE) {
                // Focus is read before hiding because a GONE view gives up focus, and the saved
                // value decides whether the dial takes it over.
                boolean reconnectHasFocus = reconnectButton.hasFocus();
                reconnectButton.setVisibility(View.GONE);
                // Clearing the cache makes the next showing rebuild and restyle the text.
                lastReconnectText = null;
                if (reconnectHasFocus) {
                    dialButton.requestFocus();
                }
            }
        }

        boolean isMeasuring = LaunchRegistry.isMeasuring(this);
        boolean shouldShow;
        // The check button shows during a measurement even if the tunnel has stopped, so the user
        // can still cancel it.
        if (!isMeasuring) {
            boolean bool = LaunchRegistry.isTunnelRunning(this);
            shouldShow = bool;
        } else {
            shouldShow = true;
        }

        if (!shouldShow) {
            if (checkButton.getVisibility() != View.GONE) {
                boolean hasFocus = checkButton.hasFocus();
                checkButton.setVisibility(View.GONE);
                if (hasFocus) {
                    dialButton.requestFocus();
                }
            }
        } else {
            if (checkButton.getVisibility() != View.VISIBLE) {
                checkButton.setVisibility(View.VISIBLE);
            }
        }
        // While a measurement runs the same button offers cancel.
        String checkLabel = getString(isMeasuring ? R.string.speed_section_cancel : R.string.speed_section_action);
        // Comparing the text first avoids a setText, and the relayout it causes, on every refresh.
        if (!checkButton.getText().toString().equals(checkLabel)) {
            checkButton.setText(checkLabel);
        }

        // A null pair means no measurement is running; otherwise it holds the counts that
        // startProgress receives as done and total.
        Pair mp = LaunchRegistry.measureProgress(this);
        if (mp == null) {
            checkProgress.setVisibility(View.GONE);
            // Cancelling the glide and dropping the animator lets the next measurement start from
            // a direct setProgress.
            if (checkAnimator != null) checkAnimator.cancel();
            checkAnimator = null;
        } else {
            checkProgress.setVisibility(View.VISIBLE);
            Long elapsedStored = LaunchRegistry.measuringFor(this);
            // A missing measuring time counts as 0 ms, which gives the full 6 s glide.
            long elapsedMs = (elapsedStored != null) ? elapsedStored.longValue() : 0L;
            int done = ((Number) mp.getFirst()).intValue();
            int total = ((Number) mp.getSecond()).intValue();
            // For example, a fraction of 0.42 becomes 420 thousandths.
            int g = (int) (1000 * LaunchRegistry.startProgress(elapsedMs, done, total));
            // While a glide runs, polled values below 1000 are ignored so the bar does not jump
            // back; only a finished value or a missing animator resets it.
            if (g >= 1000 || checkAnimator == null) {
                if (checkAnimator != null) {
                    checkAnimator.cancel();
                }
                checkBar.setProgress(g);
                // Glide towards 95% over the expected 6 s of the check.
                ObjectAnimator anim;
                // From 950 upward there is nothing left to glide to, and the null animator lets
                // the next refresh set the bar directly again.
                if (g >= 950) {
                    anim = null;
                } else {
                    anim = ObjectAnimator.ofInt(checkBar, "progress", g, 950);
                    // For example, after 2500 ms elapsed the glide runs 3500 ms from g to 950;
                    // after 7000 ms the remainder is negative and the 200 ms floor is used.
                    long remaining = 6000L - elapsedMs;
                    anim.setDuration(remaining < 200L ? 200L : remaining);
                    anim.setInterpolator(new LinearInterpolator());
                    anim.start();
                }
                checkAnimator = anim;
            }
        }

        // A finished check is shown for up to 10 minutes.
        QuickCheck cached = (mp == null && shouldShow) ? LaunchRegistry.getQuickCheck(this) : null;
        if (cached != null) {
            long age = System.currentTimeMillis() - cached.atMs;
            // A negative age, for example after the clock moved back, or an age of 600000 ms (10
            // minutes) or more drops the result.
            if (age < 0L || age >= 600_000L) cached = null;
        }
        // The panel stays visible while either its progress group or its result group has
        // something to show.
        checkPanel.setVisibility(mp == null && cached == null ? View.GONE : View.VISIBLE);
        if (cached == null) {
            checkResult.setVisibility(View.GONE);
        } else {
            // The unit string is passed to formatSpeed, which hands it to
            // LaunchRegistry.formatRate.
            String str2 = getString(R.string.path_mbps);
            checkApp.setText(getString(
                    R.string.quick_row_app,
                    formatSpeed(this, str2, cached.tunnelKbps)
            ));

            checkDirect.setText(getString(
                    R.string.quick_row_direct,
                    formatSpeed(this, str2, cached.directKbps)
            ));

            int directVis;
            if (cached.directAsked) {
                directVis = View.VISIBLE;
            } else {
                directVis = View.GONE;
            }
            checkDirect.setVisibility(directVis);
            int verdict;
            // The verdict text is chosen by enum ordinal, so reordering the verdict constants
            // changes which text each one gets.
            switch (cached.verdict().ordinal()) {
                case 0 -> verdict = R.string.quick_verdict_works;
                case 1 -> verdict = R.string.quick_verdict_slow_exit;
                case 2 -> verdict = R.string.quick_verdict_slow_everywhere;
                case 3 -> verdict = R.string.quick_verdict_stalled;
                case 4 -> verdict = R.string.quick_verdict_no_internet;
                default -> throw new NoWhenBranchMatchedException();
            }
            checkVerdict.setText(verdict);
            checkResult.setVisibility(View.VISIBLE);
        }

        // ---- Update banner
        SharedPreferences updatePrefs = getSharedPreferences("update", Context.MODE_PRIVATE);
        // A download counts as running only when dl_state is exactly "running"; the total defaults
        // to -1 when it is not stored.
        Progress selected = !Objects.equals(updatePrefs.getString("dl_state", null), "running")
                ? null
                : new Progress(updatePrefs.getLong("dl_bytes", 0L), updatePrefs.getLong("dl_total", -1L));
        boolean downloading = selected != null;

        // The checker is refreshed before isUpdateAvailable is read below.
        UpdateChecker.refresh(this);
        Params param = AccountStore.storedParams(this);
        boolean hasAccess = (param != null) && param.hasDays();
        boolean updateAvailable = UpdateChecker.isUpdateAvailable(this);
        // A running download takes precedence; otherwise the banner needs both an account with
        // days and an available update.
        ApkStage stage = downloading ? ApkStage.DOWNLOADING_APK : (hasAccess && updateAvailable) ? ApkStage.AVAILABLE : ApkStage.HIDDEN;

        // Visibility is picked by the stage's ordinal: ordinal 1 shows the banner, ordinal 5 keeps
        // the value of isUpdateAvailable, and any other ordinal hides it.
        boolean tvVis = UpdateChecker.isUpdateAvailable(this);
        int stageOrdinal = stage.ordinal();
        if (stageOrdinal == 1) {
            tvVis = true;
        } else if (stageOrdinal != 5) {
            tvVis = false;
        }
        if (!tvVis) {
            if (updateButton.getVisibility() != View.GONE) {
                // Focus is saved before hiding so the dial can take it over.
                boolean hasFocus = updateButton.hasFocus();
                updateButton.setVisibility(View.GONE);
                updateText = null;
                if (hasFocus) {
                    dialButton.requestFocus();
                }
            }
        } else {
            String label;
            if (stage == ApkStage.DOWNLOADING_APK) {
                SharedPreferences progressPrefs = getSharedPreferences("update", Context.MODE_PRIVATE);
                Progress progress = !Objects.equals(progressPrefs.getString("dl_state", null), "running")
                        ? null
                        : new Progress(progressPrefs.getLong("dl_bytes", 0L), progressPrefs.getLong("dl_total", -1L));
                // Bytes are multiplied as longs before dividing, and the result is capped at 100;
                // for example, 5000000 of 20000000 bytes gives 25. A total of 0 or less, including
                // the default -1, shows no percentage.
                Integer pct = (progress == null || progress.total <= 0)
                        ? null
                        : Math.min((int) (progress.bytes * 100 / progress.total), 100);
                if (pct != null) {
                    // Two spaces separate the downloading text from the percentage.
                    label = ViewFactory.addThreeStrings(getString(R.string.update_downloading), "  ", getString(R.string.update_percent, pct));
                } else {
                    label = getString(R.string.update_downloading);
                }
            } else {
                label = getString(R.string.tv_update_available);
            }
            // The label is written only when it changes, which also covers the switch from the
            // percentage text to the plain text.
            if (!Objects.equals(label, updateText)) {
                updateText = label;
                updateButton.setText(label);
            }
            if (updateButton.getVisibility() != View.VISIBLE) {
                updateButton.setVisibility(View.VISIBLE);
            }
        }

        // ---- Diagnostics: allowed by the account (or the stored flag without one), or
        // forced by the debug flag when an error was recorded.
        Params diagAccount = AccountStore.storedParams(this);
        Boolean storedFlag = AccountStore.loadDebugPanel(this);
        boolean diagnosticsAllowed;
        // With an account, its own flag decides and a null flag allows diagnostics; without an
        // account the stored flag decides and a null flag forbids them.
        if (diagAccount != null) {
            Boolean accountFlag = diagAccount.debugPanel;
            diagnosticsAllowed = accountFlag != null ? accountFlag.booleanValue() : true;
        } else {
            diagnosticsAllowed = storedFlag != null ? storedFlag.booleanValue() : false;
        }
        boolean diagnosable;
        if (!diagnosticsAllowed) {
            boolean fetchFlagged = getSharedPreferences("tunnel", Context.MODE_PRIVATE)
                    .getBoolean("tv.debug.operator_fetch_unreachable", false);
            boolean hasLastError = getSharedPreferences("tunnel", Context.MODE_PRIVATE)
                    .getString("lastError", null) != null;
            // When not allowed, the button still shows only if both the unreachable-fetch flag is
            // set and a last error is stored.
            diagnosable = fetchFlagged && hasLastError;
        } else {
            diagnosable = true;
        }

        // diagnosticsShown starts as false and the button starts hidden, so a first result of
        // false changes nothing.
        if (diagnosable != diagnosticsShown) {
            diagnosticsShown = diagnosable;
            if (diagnosable) {
                diagnosticsButton.setVisibility(View.VISIBLE);
            } else {
                boolean hasFocus = diagnosticsButton.hasFocus();
                diagnosticsButton.setVisibility(View.GONE);
                // The open dialog goes away together with its button.
                if (diagnosticsDialog != null) diagnosticsDialog.dismiss();
                if (hasFocus) {
                    dialButton.requestFocus();
                }
            }
        }

        // Phone pairing is locked while busy.
        pairPhoneButton.setEnabled(!pairingBusy);
        pairPhoneButton.setAlpha(pairingBusy ? 0.5f : 1.0f);

        // Enum constants are compared by identity; a null lastState after resume or a tunnel
        // action always passes this test.
        if (state != lastState) {
            lastState = state;
            dialBackground.setColor(state.color());
            int dialCaption;
            // The caption is chosen by state ordinal, and several ordinals share a caption, so
            // reordering the state constants changes the dial text.
            switch (state.ordinal()) {
                case 0 -> dialCaption = R.string.state_go_online;
                case 1, 2 -> dialCaption = R.string.state_wait;
                case 3 -> dialCaption = R.string.state_on;
                case 4, 5, 8 -> dialCaption = R.string.state_failed;
                case 6 -> dialCaption = R.string.not_carrying_short;
                case 7 -> dialCaption = R.string.state_off;
                default -> throw new NoWhenBranchMatchedException();
            }
            dialButton.setText(getString(dialCaption));
            // The next-step hint is tied to the ONLINE state and changes only together with the
            // dial.
            nextStepView.setVisibility(state == ConnectionState.ONLINE ? View.VISIBLE : View.GONE);
            int captionZhResId = state.detailResId();
            // A detail id of 0 clears and hides the sentence.
            sentenceView.setText(captionZhResId == 0 ? "" : getString(captionZhResId));
            sentenceView.setVisibility(captionZhResId == 0 ? View.GONE : View.VISIBLE);
        }
    }

    // Speeds below 16 are shown as stalled.
    public static final String formatSpeed(TvActivity activity, String units, Double speed) {
        // A null speed, a speed below 16.0, or a null result from LaunchRegistry.formatRate all show
        // the stalled text.
        if (speed != null && speed.doubleValue() >= 16.0) {
            // formatRate may return null, in which case the stalled text is shown.
            String formatted = LaunchRegistry.formatRate(speed.doubleValue(), units);
            if (formatted != null) {
                return formatted;
            }
        }
        String str = activity.getString(R.string.quick_stalled);
        return str;
    }

    /** Shows the white ring layer of a button only while it has focus. */
    public static void updateFocusRing(Button button) {
        // Only LayerDrawable backgrounds can carry the tagged ring; any other background leaves
        // the button unchanged.
        Drawable bg = button.getBackground();
        LayerDrawable ld = (bg instanceof LayerDrawable) ? (LayerDrawable) bg : null;
        if (ld == null) return;
        // The ring layer is found by the android.R.id.background id set when the button was built.
        Drawable ring = ld.findDrawableByLayerId(android.R.id.background);
        if (ring == null) return;
        // Fading the ring layer by alpha keeps the fill visible and the button size unchanged.
        ring.setAlpha(button.hasFocus() ? 255 : 0);
    }

    /** Blue pill with a white ring layer. */
    public final LayerDrawable makeBluePillBackground() {
        // Density turns the 3 dp ring into pixels; at density 2.0 the stroke is 6 px.
        float dp = getResources().getDisplayMetrics().density;

        GradientDrawable fill = new GradientDrawable();
        fill.setShape(GradientDrawable.RECTANGLE);
        fill.setCornerRadius(999f);
        // Opaque blue fill, shared by the reconnect and pairing buttons.
        fill.setColor(Color.rgb(47, 127, 224));

        GradientDrawable fillRing = new GradientDrawable();
        fillRing.setShape(GradientDrawable.RECTANGLE);
        fillRing.setCornerRadius(999f);
        fillRing.setColor(Color.TRANSPARENT);
        fillRing.setStroke((int) (dp * 3), Color.WHITE);

        LayerDrawable ld = new LayerDrawable(new Drawable[]{fill, fillRing});
        // The id on layer 1 is what updateFocusRing looks up.
        ld.setId(1, android.R.id.background);
        return ld;
    }

    /** Dark translucent card with rounded corners. */
    public final GradientDrawable makeCardBackground() {
        // A new drawable is built on each call, so the two cards do not share one instance.
        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.RECTANGLE);
        // A corner radius of 10 dp, for example 20 px at density 2.0.
        background.setCornerRadius(10 * getResources().getDisplayMetrics().density);
        // An alpha of 214 is about 84% opaque, so the screen background shows through faintly.
        background.setColor(Color.argb(214, 34, 34, 40));
        return background;
    }

    /** Grey pill with a white ring layer. */
    public final LayerDrawable makeGreyPillBackground() {
        // Same construction as the blue pill, with a grey fill for the check and diagnostics
        // buttons.
        float dp = getResources().getDisplayMetrics().density;

        GradientDrawable fill = new GradientDrawable();
        fill.setShape(GradientDrawable.RECTANGLE);
        fill.setCornerRadius(999f);
        fill.setColor(Color.rgb(70, 70, 76));

        GradientDrawable fillRing = new GradientDrawable();
        fillRing.setShape(GradientDrawable.RECTANGLE);
        fillRing.setCornerRadius(999f);
        fillRing.setColor(Color.TRANSPARENT);
        fillRing.setStroke((int) (dp * 3), Color.WHITE);

        LayerDrawable ld = new LayerDrawable(new Drawable[]{fill, fillRing});
        // Tagging the ring layer gives grey pills the same focus behaviour as the others.
        ld.setId(1, android.R.id.background);
        return ld;
    }
}

/*
 * Handles clicks for several TvActivity controls, with kind choosing the action. The actions are:
 * toggling the tunnel, a one-shot background task after a connect timeout, starting or cancelling
 * a path measurement, starting an update download, opening a diagnostics dialog, and starting
 * pairing. Branches read or set shared activity state such as connectTimedOut, pairingBusy,
 * updateText and the dialog fields, and call refreshUi after changing it. Some branches ignore
 * repeat clicks while their flag or dialog is active.
 */
package ai.zalvara.tunnel;

import ai.zalvara.vseti.R;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import kotlin.collections.CollectionsKt;

public final class TvClickListener implements View.OnClickListener {
    public final int kind;
    public final TvActivity activity;

    public TvClickListener(TvActivity tvActivity, int i) {
        this.kind = i;
        this.activity = tvActivity;
    }

    @Override
    public final void onClick(android.view.View view) {
        int i = this.kind;
        TvActivity tvActivity = this.activity;
        switch (i) {
            case 0:
                FirstRun eventLogger = FirstRun.INSTANCE;
                AnalyticsEvent eventKind = AnalyticsEvent.TAP;
                // Marks the TAP milestone before toggling the tunnel.
                FirstRun.INSTANCE.markReached(tvActivity, eventKind, null);
                tvActivity.toggleTunnel();
                return;
            case 1:
                // connectTimedOut makes this one-shot: the first click sets it and starts the
                // work, and later clicks do nothing while it stays set.
                if (!tvActivity.connectTimedOut) {
                    tvActivity.connectTimedOut = true;
                    tvActivity.refreshUi();
                    final Context applicationContext = tvActivity.getApplicationContext();
                    new Thread(new BackgroundTask(1, applicationContext, tvActivity)).start();
                }
                return;
            case 2:
                // A stored start time of 0 means no measurement is recorded, so the action stays
                // MEASURE.
                SharedPreferences sharedPreferences = tvActivity.getSharedPreferences("tunnel", Context.MODE_PRIVATE);
                long j = sharedPreferences.getLong("path.measuringSince", 0L);
                String str = "ai.zalvara.tunnel.MEASURE";
                if (j != 0) {
                    // The stored value is compared with elapsedRealtime in milliseconds. For
                    // example, start 1,000,000 and now 1,050,000 give 50,000, which cancels; now
                    // 1,100,000 gives 100,000, which restarts. A negative difference also
                    // restarts.
                    long elapsed = SystemClock.elapsedRealtime() - j;
                    // A measurement started less than 90 seconds ago is cancelled instead of restarted.
                    if (0 <= elapsed && elapsed < 90000) {
                        str = "ai.zalvara.tunnel.MEASURE_CANCEL";
                    }
                }
                tvActivity.startService(new Intent(tvActivity, (Class<?>) TunnelService.class).setAction(str));
                // Posts TvActivityTask kind 0 to the activity handler, so it runs later from the
                // handler's queue rather than inside this call.
                tvActivity.handler.post(new TvActivityTask(tvActivity, 0));
                return;
            case 3:
                AtomicInteger atomicInteger = AccountStore.accountGeneration;
                // loadParams may return null, and every later use of its update field is
                // null-guarded.
                Params tunnelConfig = AccountStore.loadParams(tvActivity);
                UpdateChecker.refresh(tvActivity);
                boolean updateAvailable = AppUtils.isUpdateAvailable(tvActivity);
                boolean noProgress = ThemeUtils.readUpdateProgress(tvActivity) == null;
                Params.Update updateInfo;
                Collection mergedUrls;
                if (tunnelConfig != null && (updateInfo = tunnelConfig.update) != null) {
                    mergedUrls = updateInfo.getDownloadUrls();
                } else {
                    mergedUrls = null;
                }
                List emptyList = CollectionsKt.emptyList();
                // A missing config, update entry or URL list counts as empty, which blocks the
                // download.
                boolean isEmpty = (mergedUrls == null ? emptyList : mergedUrls).isEmpty();
                UpdateStage updateStage = UpdateStage.APK_DOWNLOAD;
                UpdateStage updateStage2 = UpdateStage.NOTHING;
                // The download starts only when an update is available, no progress is recorded
                // and at least one URL exists. For example, an available update with progress
                // already stored yields NOTHING, and the click does nothing.
                if ((updateAvailable && noProgress && !isEmpty ? updateStage : updateStage2) == updateStage) {
                    Params.Update updateInfo2;
                    List mergedUrls2;
                    if (tunnelConfig != null && (updateInfo2 = tunnelConfig.update) != null) {
                        mergedUrls2 = updateInfo2.getDownloadUrls();
                    } else {
                        mergedUrls2 = null;
                    }
                    ThemeUtils.startUpdateDownload(tvActivity, mergedUrls2 != null ? mergedUrls2 : emptyList);
                    tvActivity.updateText = null;
                    tvActivity.refreshUi();
                }
                return;
            case 4:
                Dialog dialog = tvActivity.diagnosticsDialog;
                // A new dialog is built only when none is stored or the stored one is not showing,
                // so repeated clicks do not stack dialogs.
                if (dialog == null || !dialog.isShowing()) {
                    float density = tvActivity.getResources().getDisplayMetrics().density;
                    final Dialog dialog2 = new Dialog(tvActivity);
                    tvActivity.diagnosticsDialog = dialog2;
                    final TextView textView = new TextView(tvActivity);
                    textView.setTextColor(-1);
                    textView.setTypeface(Typeface.MONOSPACE);
                    textView.setTextSize(14.0f);
                    // Paddings are dp values times density; at density 2.0 the text gets 24 px
                    // vertically and 40 px horizontally.
                    int verticalPadding = (int) (12 * density);
                    int horizontalPadding = (int) (20 * density);
                    textView.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
                    ScrollView scrollView = new ScrollView(tvActivity);
                    // The scroll view can take focus in both focus modes, so key input can scroll
                    // it.
                    scrollView.setFocusable(true);
                    scrollView.setFocusableInTouchMode(true);
                    scrollView.addView(textView);
                    Button button = new Button(tvActivity);
                    button.setAllCaps(false);
                    button.setText(tvActivity.getString(R.string.tv_diagnostics_close));
                    button.setOnClickListener(new DismissClickListener(dialog2, 0));
                    LinearLayout linearLayout = new LinearLayout(tvActivity);
                    linearLayout.setOrientation(LinearLayout.VERTICAL);
                    linearLayout.setBackgroundColor(Color.rgb(20, 20, 24));
                    int layoutPadding = (int) (24 * density);
                    // The 20 dp horizontalPadding is reused here as the top and bottom padding of
                    // the outer layout.
                    linearLayout.setPadding(layoutPadding, horizontalPadding, layoutPadding, horizontalPadding);
                    TextView textView2 = new TextView(tvActivity);
                    textView2.setText(tvActivity.getString(R.string.tv_diagnostics_title));
                    textView2.setTextColor(-1);
                    textView2.setTextSize(20.0f);
                    textView2.setTypeface(textView2.getTypeface(), 1);
                    linearLayout.addView(textView2);
                    TextView textView3 = new TextView(tvActivity);
                    textView3.setText(tvActivity.getString(R.string.tv_diagnostics_hint));
                    textView3.setTextColor(Color.argb(190, 255, 255, 255));
                    textView3.setTextSize(14.0f);
                    int hintPadding = (int) (8 * density);
                    textView3.setPadding(0, hintPadding, 0, hintPadding);
                    linearLayout.addView(textView3);
                    // Zero height with weight 1 gives the scroll view all the height left after
                    // the title, the hint and the button.
                    linearLayout.addView(scrollView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f));
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    // 8388613 is Gravity.END, which aligns the close button to the end side.
                    layoutParams.gravity = 8388613;
                    linearLayout.addView(button, layoutParams);
                    // One refresher instance is shared by the show listener and the dismiss
                    // handler.
                    DialogTextTask refresher = new DialogTextTask(dialog2, textView, tvActivity, 0);
                    dialog2.setContentView(linearLayout);
                    // Both listeners are set before show(), so the show listener sees this first
                    // showing.
                    dialog2.setOnShowListener(new DialogShowListener(dialog2, tvActivity, scrollView, refresher, 0));
                    dialog2.setOnDismissListener(new DismissHandler(tvActivity, refresher, dialog2, 0));
                    dialog2.show();
                    return;
                }
                return;
            default:
                // Pairing starts only when no pairing is in progress and the destroy dialog is not
                // showing; pairingBusy is set and drawn before startPairing runs.
                if (!tvActivity.pairingBusy) {
                    Dialog dialog3 = tvActivity.destroyDialog;
                    if (dialog3 == null || !dialog3.isShowing()) {
                        tvActivity.pairingBusy = true;
                        tvActivity.refreshUi();
                        TvPairingFlowKt.startPairing(tvActivity);
                        return;
                    }
                    return;
                }
                return;
        }
    }
}

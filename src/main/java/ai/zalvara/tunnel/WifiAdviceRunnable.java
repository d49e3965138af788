/*
 * Shows the Wi-Fi advice dialog on MainActivity, but only if the activity is still active and none
 * of its advice, prompt or info dialogs is on screen. First it records the network and shownAt in
 * the "tunnel" preferences. It then builds the message from a lead line, a clue chosen by
 * advice.clue and, when advice.weak is set, an extra weak note. The dialog has a mute button, a
 * dismiss button and a settings button; the settings button appears only when the system can
 * resolve the Wi-Fi settings intent. The shown dialog is kept in wifiAdviceDialog so later runs
 * can see it.
 */
package ai.zalvara.tunnel;

import ai.zalvara.vseti.R;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import kotlin.NoWhenBranchMatchedException;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.coroutines.CoroutineScope;

public final class WifiAdviceRunnable implements Runnable {
    public final MainActivity activity;
    public final String network;
    public final long shownAt;
    public final Advice advice;
    public final CoroutineScope scope;

    public WifiAdviceRunnable(MainActivity activity, String network, long shownAt, Advice advice, CoroutineScope scope) {
        this.activity = activity;
        this.network = network;
        this.shownAt = shownAt;
        this.advice = advice;
        this.scope = scope;
    }

    @Override
    public final void run() {
        MainActivity mainActivity = this.activity;
        // Each guard exits silently, so a run that arrives while the activity is inactive or
        // another dialog is showing does nothing.
        if (mainActivity.isActive()) {
            Dialog dialog = mainActivity.wifiAdviceDialog;
            if (dialog == null || !dialog.isShowing()) {
                Dialog dialog2 = mainActivity.promptDialog;
                if (dialog2 == null || !dialog2.isShowing()) {
                    Dialog dialog3 = mainActivity.infoDialog;
                    if (dialog3 == null || !dialog3.isShowing()) {
                        SharedPreferences sharedPreferences = mainActivity.getSharedPreferences("tunnel", Context.MODE_PRIVATE);
                        Intrinsics.checkNotNullExpressionValue(sharedPreferences, "getSharedPreferences(...)");
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        String network = this.network;
                        // Written before the dialog is built, so the network counts as advised
                        // even if the dialog is later dismissed straight away.
                        editor.putString("wifi.adviceShownNetwork", network).putLong("wifi.adviceShownAt", shownAt).apply();
                        Advice advice = this.advice;
                        // Ordinal 0 picks the band clue and 1 the generic clue; any other ordinal
                        // throws, so a new clue value needs its own branch here.
                        int ordinal = advice.clue.ordinal();
                        String string;
                        if (ordinal != 0) {
                            if (ordinal != 1) {
                                throw new NoWhenBranchMatchedException();
                            }
                            string = mainActivity.getString(R.string.wifi_advice_clue_generic);
                        } else {
                            String band = advice.band;
                            // Falls back to "5" when the advice carries no band.
                            string = mainActivity.getString(R.string.wifi_advice_clue_band, band == null ? "5" : band);
                        }
                        Intrinsics.checkNotNull(string);
                        StringBuilder sb = new StringBuilder();
                        sb.append(mainActivity.getString(R.string.wifi_advice_lead));
                        sb.append("\n\n");
                        sb.append(string);
                        if (advice.weak) {
                            sb.append("\n\n");
                            sb.append(mainActivity.getString(R.string.wifi_advice_weak));
                        }
                        String string2 = sb.toString();
                        Intrinsics.checkNotNullExpressionValue(string2, "toString(...)");
                        AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity).setTitle(R.string.wifi_advice_title)
                                .setMessage(string2)
                                .setNeutralButton(R.string.wifi_advice_mute, new MainDialogStringListener(mainActivity, network, 4))
                                .setNegativeButton(R.string.wifi_advice_ok, null);
                        Intent intent = new Intent("android.settings.WIFI_SETTINGS");
                        // The settings button is omitted when no activity handles the Wi-Fi
                        // settings intent.
                        if (intent.resolveActivity(mainActivity.getPackageManager()) != null) {
                            builder.setPositiveButton(R.string.wifi_advice_settings, new IntentLauncher(scope, mainActivity, intent, 1));
                        }
                        // Stored so the first guard of a later run sees the dialog while it is
                        // showing.
                        mainActivity.wifiAdviceDialog = builder.show();
                    }
                }
            }
        }
    }
}

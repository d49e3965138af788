package ai.zalvara.tunnel;

import ai.zalvara.vseti.R;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;

/**
 * Dialog buttons of the main screen that carry a string, chosen by id: 0 deletes the account
 * (value is the token), 1 copies the pair code, 3 opens the review page, 4 mutes the Wi-Fi advice
 * for the network in value.
 */
public final class MainDialogStringListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final String value;
    public final int id;

    public MainDialogStringListener(MainActivity activity, String value, int id) {
        this.activity = activity;
        this.value = value;
        this.id = id;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (id) {
            case 0: {
                AlertDialog checking = activity.showCheckingDialog();
                BuildersKt.launch(activity.scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT,
                        (s, c) -> AccountDialogCoroutineKt.deleteAccount(activity, value, checking, c));
                break;
            }
            case 1:
                activity.copyToClipboard(R.string.pair_show, value);
                activity.showMessageRes(R.string.copied);
                break;
            case 3:
                activity.openLink(value);
                break;
            case 4: {
                // The muted networks are one comma-separated list, read by WifiAdviceCheck.
                SharedPreferences prefs = activity.getSharedPreferences("tunnel", Context.MODE_PRIVATE);
                String muted = prefs.getString("wifi.adviceMuted", "");
                prefs.edit().putString("wifi.adviceMuted", muted.isEmpty() ? value : muted + "," + value).apply();
                break;
            }
            default:
                break;
        }
    }
}

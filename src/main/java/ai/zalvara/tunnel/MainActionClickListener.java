/*
 * Handles taps for many main-screen controls with one listener class: actionIndex, fixed at
 * construction, picks a branch in onClick, and every branch works through the shared MainActivity.
 * Branches read and change activity state such as profile, advancedMode and historyExpanded and
 * then ask it to redraw, or hand off to its helpers and to AppUtils and ThemeUtils to open pages
 * and dialogs. Branches that launch outside activities or copy files catch failures, falling back
 * to doing nothing, a log line or an on-screen message.
 */
package ai.zalvara.tunnel;

import ai.zalvara.vseti.R;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.io.ByteStreamsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;

public final class MainActionClickListener implements View.OnClickListener {
    public final int actionIndex;
    public final MainActivity activity;

    /**
     * The view is not kept; this form always builds the privacy-link listener, index 0.
     */
    public MainActionClickListener(MainActivity activity, TextView actionView) {
        this.actionIndex = 0;
        this.activity = activity;
    }

    public MainActionClickListener(MainActivity activity, int actionIndex) {
        this.actionIndex = actionIndex;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        // Indexes 0 to 17 have branches; any other value runs the update action, the same as index
        // 10.
        switch (actionIndex) {
            case 0: {
                MainActivity activity = this.activity;
                String url = activity.getString(R.string.privacy_url);
                Intrinsics.checkNotNullExpressionValue(url, "getString(...)");
                // Any throwable from starting the viewer, such as no app handling the link, is
                // caught and discarded, so the tap just does nothing.
                try {
                    activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
                } catch (Throwable e) {
                    ResultKt.createFailure(e);
                }
                return;
            }
            case 1: {
                MainActivity activity = this.activity;
                int[] retryDelays = MainActivity.RETRY_DELAYS_MS;
                FirstRun logger = FirstRun.INSTANCE;
                // The tap is recorded before the dialog opens.
                FirstRun.INSTANCE.markReached(activity, AnalyticsEvent.TAP, null);
                activity.showFirstRunDialog();
                return;
            }
            case 2: {
                // Snoozes the rating prompt for the chosen number of
                // days: the key stores when the snooze ends (epoch
                // seconds), next to the shown cycle.
                MainActivity activity = this.activity;
                Params profile = activity.profile;
                Rating prompt;
                Integer snoozeDays;
                int days;
                // days falls back to 0 when there is no profile, no rating block or no snoozeDays,
                // and 0 means no snooze is written.
                if (profile != null && (prompt = profile.rating) != null && (snoozeDays = prompt.snoozeDays) != null) {
                    days = snoozeDays;
                } else {
                    days = 0;
                }

                Params currentProfile = activity.profile;
                Rating currentPrompt;
                long cycle;
                // cycle falls back to 0 without a profile or rating block.
                if (currentProfile != null && (currentPrompt = currentProfile.rating) != null) {
                    cycle = currentPrompt.cycle;
                } else {
                    cycle = 0L;
                }

                if (days > 0) {
                    long nowSeconds = System.currentTimeMillis() / 1000;
                    long sixty = 60;
                    SharedPreferences prefs = activity.getSharedPreferences("rating", Context.MODE_PRIVATE);
                    Intrinsics.checkNotNullExpressionValue(prefs, "getSharedPreferences(...)");
                    // The long cast makes the multiply 64-bit; left-to-right evaluation adds
                    // nowSeconds as a number before ":" and cycle are appended. Example: 3 days at
                    // now = 1,000,000 with cycle 7 stores "1259200:7", since 3 * 86400 = 259,200.
                    prefs.edit().putString("snooze", (long) days * 24 * sixty * sixty + nowSeconds + ":" + cycle).apply();
                }

                // The UI refreshes even when nothing was stored.
                activity.refreshUi();
                return;
            }
            case 3: {
                MainActivity activity = this.activity;
                int[] retryDelays = MainActivity.RETRY_DELAYS_MS;
                AppUtils.openSupportPage(activity);
                return;
            }
            case 4: {
                MainActivity activity = this.activity;
                int[] retryDelays = MainActivity.RETRY_DELAYS_MS;
                AppUtils.openPrivacyPage(activity);
                return;
            }
            case 5: {
                // Copies the installed APK into the cache and offers it
                // through the system share sheet.
                MainActivity activity = this.activity;
                int[] retryDelays = MainActivity.RETRY_DELAYS_MS;
                // shared stays false unless the chooser actually starts.
                boolean shared = false;
                String sourceDir = activity.getApplicationInfo().sourceDir;
                File source;
                File staged;
                // Without a readable source path, staged stays null and the failure message shows.
                if (sourceDir != null && (source = new File(sourceDir)).isFile()) {
                    File shareDir = new File(activity.getCacheDir(), "share");
                    shareDir.mkdirs();
                    // A fixed name, so each share overwrites the previous copy instead of piling
                    // files up in the cache.
                    File target = new File(shareDir, "vseti.apk");
                    Object copyResult;
                    try (FileInputStream input = new FileInputStream(source);
                         FileOutputStream output = new FileOutputStream(target)) {
                        // try-with-resources closes both streams before the file is used, even
                        // when the copy throws.
                        ByteStreamsKt.copyTo(input, output, 8192);
                        copyResult = target;
                    } catch (Throwable e) {
                        copyResult = ResultKt.createFailure(e);
                    }
                    // copyResult is either the target File or a Result.Failure wrapping the
                    // throwable; only the failure case is unwrapped.
                    Throwable failure = copyResult instanceof Result.Failure ? ((Result.Failure) copyResult).exception : null;
                    if (failure != null) {
                        Log.w("SharedApk", "could not stage the installer: ".concat(failure.getClass().getSimpleName()));
                        // A failed copy can leave a partial file, so it is deleted and staged
                        // becomes null.
                        target.delete();
                        copyResult = null;
                    }
                    staged = (File) copyResult;
                } else {
                    staged = null;
                }

                if (staged != null) {
                    Object uriResult;
                    try {
                        // The authority must match a provider declared for the app; getUriForFile
                        // throws when it does not or when the file lies outside the provider's
                        // paths, and that failure leaves uri null.
                        uriResult = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", staged);
                    } catch (Throwable e) {
                        uriResult = ResultKt.createFailure(e);
                    }
                    Uri uri = (Uri) (uriResult instanceof Result.Failure ? null : uriResult);
                    if (uri != null) {
                        Intent intent = new Intent("android.intent.action.SEND");
                        intent.setType("application/vnd.android.package-archive");
                        intent.putExtra("android.intent.extra.STREAM", uri);
                        // The read grant lets the receiving app open the content URI.
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        Object chooserResult;
                        try {
                            // NEW_TASK goes on the chooser; a throw here, such as no app to pick,
                            // is logged and counts as not shared.
                            activity.startActivity(Intent.createChooser(intent, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                            chooserResult = Boolean.TRUE;
                        } catch (Throwable e) {
                            chooserResult = ResultKt.createFailure(e);
                        }
                        if (chooserResult instanceof Result.Failure) {
                            Log.w("SharedApk", "no chooser for the installer");
                            chooserResult = Boolean.FALSE;
                        }
                        shared = (Boolean) chooserResult;
                    }
                }

                // One message covers every failure: missing source, copy, URI or chooser.
                if (!shared) {
                    activity.showMessage(R.string.share_app_file_failed);
                }
                return;
            }
            case 6: {
                MainActivity activity = this.activity;
                // Guarded so repeat taps do not relaunch the coroutine; the flag is set and the UI
                // redrawn before TunnelCoroutine with index 1 starts on the activity's scope.
                if (!activity.advancedMode) {
                    activity.advancedMode = true;
                    activity.refreshUi();
                    BuildersKt.launch(activity.scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new TunnelCoroutine(activity, 1));
                }
                return;
            }
            case 7: {
                MainActivity activity = this.activity;
                int[] retryDelays = MainActivity.RETRY_DELAYS_MS;
                AppUtils.openStorePage(activity);
                return;
            }
            case 8: {
                MainActivity activity = this.activity;
                int[] retryDelays = MainActivity.RETRY_DELAYS_MS;
                Intrinsics.checkNotNull(view);
                // The menu is anchored to the tapped view, which must be non-null.
                PopupMenu menu = new PopupMenu(activity, view, 8388613);
                // Ids and display order differ: the order values list account, widget info, list,
                // transfer, support, then notifications, while their ids are 1, 2, 5, 6, 3 and 4.
                menu.getMenu().add(0, 1, 0, activity.getString(R.string.account));
                menu.getMenu().add(0, 2, 1, activity.getString(R.string.widget_info));
                menu.getMenu().add(0, 5, 2, activity.getString(R.string.nav_list));
                menu.getMenu().add(0, 6, 3, activity.getString(R.string.transfer_menu));
                int firstCount = ((Number) activity.tempRange.getFirst()).intValue();
                // unread sums both parts of tempRange, for example 80 + 45 = 125, which the label
                // shows as 99.
                int unread = ((Number) activity.tempRange.getSecond()).intValue() + firstCount;
                Menu items = menu.getMenu();
                String support = activity.getString(R.string.support);
                Intrinsics.checkNotNullExpressionValue(support, "getString(...)");
                // The support item carries the unread count, capped at 99.
                MenuItem supportItem = items.add(0, 3, 4, unread > 0 ? support + " (" + Math.min(unread, 99) + ")" : support);
                // Below API 26 the count appears only in the title.
                if (unread > 0 && Build.VERSION.SDK_INT >= 26) {
                    // API 26+ also gets the count in the item's content description.
                    String label = activity.getString(R.string.support);
                    Intrinsics.checkNotNullExpressionValue(label, "getString(...)");
                    String unreadLabel = activity.getString(R.string.support_unread_count);
                    Intrinsics.checkNotNullExpressionValue(unreadLabel, "getString(...)");
                    NotificationHelper.setDescription(supportItem, unread > 0 ? label + ", " + unreadLabel + " " + Math.min(unread, 99) : label);
                }

                boolean notificationsEnabled = NotificationManagerCompat.from(activity).areNotificationsEnabled();
                boolean notificationsOff = !notificationsEnabled;
                // With notifications blocked the item reads as the important-notifications prompt,
                // and the handler is told so through notificationsOff.
                menu.getMenu().add(0, 4, 5, activity.getString(!notificationsEnabled ? R.string.notifications_important : R.string.notifications_settings));
                menu.setOnMenuItemClickListener(new MenuItemClickHandler(activity, notificationsOff));
                menu.show();
                return;
            }
            case 9: {
                MainActivity activity = this.activity;
                int[] retryDelays = MainActivity.RETRY_DELAYS_MS;
                // Once race.confirmed is true in the sections preferences, the guided test starts
                // without asking; otherwise the confirm dialog's start button runs
                // MainDialogIndexListener index 6 and the later button just closes it.
                if (activity.getSharedPreferences("sections", Context.MODE_PRIVATE).getBoolean("race.confirmed", false)) {
                    activity.startGuidedTest();
                } else {
                    new AlertDialog.Builder(activity).setTitle(R.string.race_confirm_title).setMessage(R.string.race_confirm_body).setPositiveButton(R.string.race_confirm_start, new MainDialogIndexListener(activity, 6)).setNegativeButton(R.string.race_confirm_later, null).show();
                }

                return;
            }
            case 10: {
                MainActivity activity = this.activity;
                int[] retryDelays = MainActivity.RETRY_DELAYS_MS;
                activity.handleUpdateAction();
                return;
            }
            case 11: {
                MainActivity activity = this.activity;
                // Toggles the flag, then redraws the speed section, passing whether the connection
                // is ONLINE.
                activity.historyExpanded ^= true;
                ConnectionState phase = activity.connectionPhase;
                activity.updateSpeedSection(phase == ConnectionState.ONLINE);
                return;
            }
            case 12: {
                MainActivity activity = this.activity;
                int[] retryDelays = MainActivity.RETRY_DELAYS_MS;
                ThemeUtils.openSupport(activity);
                return;
            }
            case 13: {
                MainActivity activity = this.activity;
                TextView codeView = activity.inviteCodeView;
                // If inviteCodeView has not been assigned, this throws
                // UninitializedPropertyAccessException rather than copying.
                if (codeView == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("inviteCodeView");
                    throw null;
                }

                // The copied text is whatever the view currently shows.
                String code = codeView.getText().toString();
                Intrinsics.checkNotNullParameter(code, "code");
                activity.copyToClipboard(R.string.referral_label, code);
                return;
            }
            case 14: {
                MainActivity activity = this.activity;
                int[] retryDelays = MainActivity.RETRY_DELAYS_MS;
                activity.redeemCode();
                return;
            }
            case 15: {
                MainActivity activity = this.activity;
                int[] retryDelays = MainActivity.RETRY_DELAYS_MS;
                // Stopping and redrawing happen only while the tunnel runs; otherwise the tap is
                // ignored.
                if (LaunchRegistry.isTunnelRunning(activity)) {
                    activity.stopTunnel();
                    activity.refreshUi();
                }

                return;
            }
            case 16: {
                MainActivity activity = this.activity;
                int[] retryDelays = MainActivity.RETRY_DELAYS_MS;
                activity.showRoutingDialog(false);
                return;
            }
            case 17: {
                MainActivity activity = this.activity;
                int[] retryDelays = MainActivity.RETRY_DELAYS_MS;
                AppUtils.openSettingsPage(activity);
                return;
            }
            default:
                this.activity.handleUpdateAction();
        }
    }
}

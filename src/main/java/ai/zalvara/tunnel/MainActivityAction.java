/*
 * Runs one of many screen actions, chosen by the index fixed at construction, each time it is
 * invoked as a Kotlin no-argument function. Most cases either call into MainActivity or flip a
 * value in the sections or tunnel preference file and then call refreshUi, so the screen redraws
 * from the new value. Cases return Unit, except index 18, which returns null, and any index
 * outside 0 to 18, which returns a new RaceProgressDialog whose action is this class with index
 * 16.
 */
package ai.zalvara.tunnel;

import ai.zalvara.vseti.R;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;

public final class MainActivityAction implements Function0 {
    public final MainActivity activity;
    public final int secondaryName;

    public MainActivityAction(MainActivity mainActivity, int index) {
        this.secondaryName = index;
        this.activity = mainActivity;
    }

    @Override
    public final Object invoke() {
        Unit unit = Unit.INSTANCE;
        switch (this.secondaryName) {
            case 0:
                this.activity.openLink(this.activity.getString(R.string.privacy_url));
                return unit;
            case 1:
                AppUtils.showHelp(this.activity);
                return unit;
            case 2:
                AppUtils.showTips(this.activity);
                return unit;
            case 3:
                this.activity.openLink(this.activity.getString(R.string.support_url));
                return unit;
            case 4: {
                int[] retryDelays = MainActivity.RETRY_DELAYS_MS;
                // The VPN settings screen is requested through tryLaunchIntents with a
                // single-element list.
                this.activity.tryLaunchIntents(CollectionsKt.listOf(new Intent("android.settings.VPN_SETTINGS")));
                return unit;
            }
            case 5: {
                int[] retryDelays = MainActivity.RETRY_DELAYS_MS;
                // DISCLOSURE_OK is recorded before background work is scheduled and the main
                // screen is built, and MAIN is recorded only after buildScreen(true) has run.
                FirstRun.INSTANCE.markReached(this.activity, AnalyticsEvent.DISCLOSURE_OK, null);
                this.activity.scheduleNoticeWork();
                this.activity.buildScreen(true);
                FirstRun.INSTANCE.markReached(this.activity, AnalyticsEvent.MAIN, null);
                return unit;
            }
            case 6: {
                int[] retryDelays = MainActivity.RETRY_DELAYS_MS;
                // A missing value counts as open here: only a stored closed becomes open, and any
                // other value, including none, becomes closed. For example, the first tap on a
                // fresh install stores closed.
                if (Intrinsics.areEqual(this.activity.getSharedPreferences("sections", Context.MODE_PRIVATE).getString("invite", null), "closed")) {
                    this.activity.getSharedPreferences("sections", Context.MODE_PRIVATE).edit().putString("invite", "open").apply();
                    this.activity.refreshUi();
                } else {
                    this.activity.getSharedPreferences("sections", Context.MODE_PRIVATE).edit().putString("invite", "closed").apply();
                    this.activity.refreshUi();
                }
                return unit;
            }
            case 7: {
                int[] retryDelays = MainActivity.RETRY_DELAYS_MS;
                // Forces invite open whatever was stored, unlike the toggle in case 6.
                this.activity.getSharedPreferences("sections", Context.MODE_PRIVATE).edit().putString("invite", "open").apply();
                this.activity.refreshUi();
                return unit;
            }
            case 8: {
                int[] retryDelays = MainActivity.RETRY_DELAYS_MS;
                // Opposite default to the invite toggle: only a stored open becomes closed, so
                // with nothing stored the first tap stores open. Case 17 follows the same rule for
                // advanced.
                if (Intrinsics.areEqual(this.activity.getSharedPreferences("sections", Context.MODE_PRIVATE).getString("speed", null), "open")) {
                    this.activity.getSharedPreferences("sections", Context.MODE_PRIVATE).edit().putString("speed", "closed").apply();
                    this.activity.refreshUi();
                } else {
                    this.activity.getSharedPreferences("sections", Context.MODE_PRIVATE).edit().putString("speed", "open").apply();
                    this.activity.refreshUi();
                }
                return unit;
            }
            case 9: {
                int[] retryDelays = MainActivity.RETRY_DELAYS_MS;
                // Measurement state lives in the tunnel preference file, separate from the
                // sections file used by the toggles.
                SharedPreferences sharedPreferences = this.activity.getSharedPreferences("tunnel", Context.MODE_PRIVATE);
                Intrinsics.checkNotNullExpressionValue(sharedPreferences, "getSharedPreferences(...)");
                // A measurement started less than 90 s ago is still running: cancel it
                long measuringSince = sharedPreferences.getLong("path.measuringSince", 0L);
                // Zero means no measurement has been recorded. The stamp comes from
                // elapsedRealtime, which restarts at boot, so a negative difference counts as not
                // running. Example: stored 100000 and now 150000 gives 50000, which is inside the
                // window, so the tap cancels.
                if (measuringSince != 0L) {
                    long elapsed = SystemClock.elapsedRealtime() - measuringSince;
                    if (0L <= elapsed && elapsed < 90000L) {
                        this.activity.startService(new Intent(this.activity, (Class<?>) TunnelService.class).setAction("ai.zalvara.tunnel.MEASURE_CANCEL"));
                        this.activity.refreshUi();
                        return unit;
                    }
                }
                SharedPreferences sharedPreferences1 = this.activity.getSharedPreferences("tunnel", Context.MODE_PRIVATE);
                Intrinsics.checkNotNullExpressionValue(sharedPreferences1, "getSharedPreferences(...)");
                long measuringSince2 = sharedPreferences1.getLong("path.measuringSince", 0L);
                // On this second read, a stamp still inside the 90000 ms window means nothing is
                // started.
                if (measuringSince2 != 0L) {
                    long elapsed2 = SystemClock.elapsedRealtime() - measuringSince2;
                    if (0L <= elapsed2 && elapsed2 < 90000L) {
                        return unit;
                    }
                }
                // Reached only when no measurement is in progress. Example: stored 100000 and now
                // 200000 gives 100000 elapsed, so the service is started, the screen is refreshed
                // and runMainStep(activity, 0) is launched on uiScope.
                this.activity.startService(new Intent(this.activity, (Class<?>) TunnelService.class).setAction("ai.zalvara.tunnel.MEASURE"));
                this.activity.refreshUi();
                BuildersKt.launch(this.activity.uiScope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (s, c) -> MainScreenTaskKt.runMainStep(this.activity, 0, c));
                return unit;
            }
            case 10: {
                int[] retryDelays = MainActivity.RETRY_DELAYS_MS;
                // Leaving advanced mode while the tunnel runs with circle scope all asks for
                // confirmation first. The positive button goes to MainDialogIndexListener index 3,
                // and the mode is left unchanged here.
                if (LaunchRegistry.isTunnelRunning(this.activity)) {
                    Params tunnelConfig = this.activity.profile;
                    if (tunnelConfig != null) {
                        if ("all".equals(tunnelConfig.getCircleScope())) {
                            new AlertDialog.Builder(this.activity).setTitle(R.string.routing_back_title).setMessage(R.string.routing_back_body).setPositiveButton(R.string.routing_back_confirm, new MainDialogIndexListener(this.activity, 3)).setNegativeButton(R.string.routing_back_cancel, (DialogInterface.OnClickListener) null).show();
                            return unit;
                        }
                    }
                }
                // Reached when the tunnel is not running, no profile is loaded, or the scope is
                // anything other than all.
                this.activity.setAdvancedMode(false);
                return unit;
            }
            case 11: {
                int[] retryDelays = MainActivity.RETRY_DELAYS_MS;
                this.activity.setAdvancedMode(true);
                return unit;
            }
            case 12: {
                int[] retryDelays = MainActivity.RETRY_DELAYS_MS;
                // Clears the manual picker flag before forgetting the current network's saved path
                // and calling launchCodeRequest(null, auto).
                this.activity.getSharedPreferences("sections", Context.MODE_PRIVATE).edit().putBoolean("picker.manual", false).apply();
                String savedRoad = AppUtils.networkKey(this.activity);
                // A null or empty network key skips the path-memory edit, but the auto request
                // below still runs.
                if (savedRoad != null && savedRoad.length() > 0) {
                    NetStore netStore = RouteTable.EMPTY;
                    // Loads path memory, drops the entry for savedRoad and writes the result back.
                    LaunchRegistry.savePathMemory(this.activity, RouteTable.removeRoute(LaunchRegistry.loadPathMemory(this.activity), savedRoad));
                }
                this.activity.launchCodeRequest(null, "auto");
                this.activity.refreshUi();
                return unit;
            }
            case 13: {
                int[] retryDelays = MainActivity.RETRY_DELAYS_MS;
                this.activity.getSharedPreferences("sections", Context.MODE_PRIVATE).edit().putBoolean("picker.manual", true).apply();
                this.activity.refreshUi();
                return unit;
            }
            case 14: {
                int[] retryDelays = MainActivity.RETRY_DELAYS_MS;
                this.activity.changeRouting("list");
                return unit;
            }
            case 15: {
                int[] retryDelays = MainActivity.RETRY_DELAYS_MS;
                SharedPreferences sharedPreferences2 = this.activity.getSharedPreferences("tunnel", Context.MODE_PRIVATE);
                Intrinsics.checkNotNullExpressionValue(sharedPreferences2, "getSharedPreferences(...)");
                // While ui.allTrafficExplained is false or unset, the routing dialog is shown
                // instead of switching to all directly.
                if (sharedPreferences2.getBoolean("ui.allTrafficExplained", false)) {
                    this.activity.changeRouting("all");
                } else {
                    this.activity.showRoutingDialog(true);
                }
                return unit;
            }
            case 16: {
                int[] retryDelays = MainActivity.RETRY_DELAYS_MS;
                SharedPreferences sharedPreferences3 = this.activity.getSharedPreferences("tunnel", Context.MODE_PRIVATE);
                Intrinsics.checkNotNullExpressionValue(sharedPreferences3, "getSharedPreferences(...)");
                // Only sets the flag; this case is the action given to the RaceProgressDialog
                // built in the default case.
                sharedPreferences3.edit().putBoolean("guided.cancel", true).apply();
                return unit;
            }
            case 17: {
                int[] retryDelays = MainActivity.RETRY_DELAYS_MS;
                if (Intrinsics.areEqual(this.activity.getSharedPreferences("sections", Context.MODE_PRIVATE).getString("advanced", null), "open")) {
                    this.activity.getSharedPreferences("sections", Context.MODE_PRIVATE).edit().putString("advanced", "closed").apply();
                    this.activity.refreshUi();
                } else {
                    this.activity.getSharedPreferences("sections", Context.MODE_PRIVATE).edit().putString("advanced", "open").apply();
                    this.activity.refreshUi();
                }
                return unit;
            }
            case 18: {
                int[] retryDelays = MainActivity.RETRY_DELAYS_MS;
                // The intent is read and discarded, and this case returns null rather than Unit.
                this.activity.getIntent();
                return null;
            }
            default: {
                int[] retryDelays = MainActivity.RETRY_DELAYS_MS;
                // Any index outside 0 to 18 creates a new RaceProgressDialog on each call and
                // returns it, with index 16 as its action.
                return new RaceProgressDialog(this.activity, new MainActivityAction(this.activity, 16));
            }
        }
    }
}

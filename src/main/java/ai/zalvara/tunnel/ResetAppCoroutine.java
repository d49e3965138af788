/*
 * Packs thirteen coroutine bodies into one SuspendLambda, with the kind field choosing which body
 * runs. A call goes through invoke, which calls create to get a fresh instance with the same kind
 * and activity bound to the new continuation. invoke then runs invokeSuspend on that instance with
 * Unit as the resumption value. Kind 0 stops the tunnel service and erases stored identity, keys,
 * preferences, logs and cache. The other kinds reload the account, read the tunnel status, or push
 * that status into the activity, its tile and its widget. No body suspends, so each finishes
 * within the single invokeSuspend call.
 */
package ai.zalvara.tunnel;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.service.quicksettings.TileService;
import android.util.Log;

import java.io.File;
import java.util.List;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.io.FilesKt;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

public final class ResetAppCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    /**
     * Fixed at construction and copied by create. Values 0 to 11 have their own branch. Anything
     * else becomes 12 in create and runs the default body.
     */
    public final int kind;
    public final MainActivity activity;

    public ResetAppCoroutine(MainActivity mainActivity, Continuation continuation, int i) {
        super(2, continuation);
        this.kind = i;
        this.activity = mainActivity;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        switch (this.kind) {
            case 0:
                // Kinds 0, 1, 6, 8 and 10 run the body for its side effects and hand the caller
                // Unit, whatever the body returned.
                ResetAppCoroutine resetAppCoroutine = (ResetAppCoroutine) create((CoroutineScope) obj, (Continuation) obj2);
                Unit unit = Unit.INSTANCE;
                resetAppCoroutine.invokeSuspend(unit);
                return unit;
            case 1:
                ResetAppCoroutine resetAppCoroutine2 = (ResetAppCoroutine) create((CoroutineScope) obj, (Continuation) obj2);
                Unit unit2 = Unit.INSTANCE;
                resetAppCoroutine2.invokeSuspend(unit2);
                return unit2;
            case 2:
                // For this kind and the other single-expression cases, the body's own return value
                // goes back to the caller. For kinds 2, 11 and the default, that value is the
                // tunnel status.
                return ((ResetAppCoroutine) create((CoroutineScope) obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
            case 3:
                return ((ResetAppCoroutine) create((CoroutineScope) obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
            case 4:
                return ((ResetAppCoroutine) create((CoroutineScope) obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
            case 5:
                return ((ResetAppCoroutine) create((CoroutineScope) obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
            case 6:
                ResetAppCoroutine resetAppCoroutine3 = (ResetAppCoroutine) create((CoroutineScope) obj, (Continuation) obj2);
                Unit unit3 = Unit.INSTANCE;
                resetAppCoroutine3.invokeSuspend(unit3);
                return unit3;
            case 7:
                return ((ResetAppCoroutine) create((CoroutineScope) obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
            case 8:
                ResetAppCoroutine resetAppCoroutine4 = (ResetAppCoroutine) create((CoroutineScope) obj, (Continuation) obj2);
                Unit unit4 = Unit.INSTANCE;
                resetAppCoroutine4.invokeSuspend(unit4);
                return unit4;
            case 9:
                return ((ResetAppCoroutine) create((CoroutineScope) obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
            case 10:
                ResetAppCoroutine resetAppCoroutine5 = (ResetAppCoroutine) create((CoroutineScope) obj, (Continuation) obj2);
                Unit unit5 = Unit.INSTANCE;
                resetAppCoroutine5.invokeSuspend(unit5);
                return unit5;
            case 11:
                return ((ResetAppCoroutine) create((CoroutineScope) obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
            default:
                return ((ResetAppCoroutine) create((CoroutineScope) obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
        }
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        // Builds a new instance rather than reusing this one, so every launch owns its
        // continuation. The activity reference carries over unchanged.
        int i = this.kind;
        MainActivity mainActivity = this.activity;
        switch (i) {
            case 0:
                return new ResetAppCoroutine(mainActivity, continuation, 0);
            case 1:
                return new ResetAppCoroutine(mainActivity, continuation, 1);
            case 2:
                return new ResetAppCoroutine(mainActivity, continuation, 2);
            case 3:
                return new ResetAppCoroutine(mainActivity, continuation, 3);
            case 4:
                return new ResetAppCoroutine(mainActivity, continuation, 4);
            case 5:
                return new ResetAppCoroutine(mainActivity, continuation, 5);
            case 6:
                return new ResetAppCoroutine(mainActivity, continuation, 6);
            case 7:
                return new ResetAppCoroutine(mainActivity, continuation, 7);
            case 8:
                return new ResetAppCoroutine(mainActivity, continuation, 8);
            case 9:
                return new ResetAppCoroutine(mainActivity, continuation, 9);
            case 10:
                return new ResetAppCoroutine(mainActivity, continuation, 10);
            case 11:
                return new ResetAppCoroutine(mainActivity, continuation, 11);
            default:
                // Negative kinds and kinds above 11 all collapse to 12 here. The default body then
                // returns the tunnel status, the same as kind 11.
                return new ResetAppCoroutine(mainActivity, continuation, 12);
        }
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        switch (this.kind) {
            case 0: {
                // Full reset: stop the tunnel and wipe every stored identity, setting and file
                ResultKt.throwOnFailure(obj);
                Context applicationContext = activity.getApplicationContext();
                // The stop request carries "reset" as its origin so the service can tell this stop
                // apart from others.
                Intent intent = new Intent(applicationContext, TunnelService.class)
                        .setAction("ai.zalvara.tunnel.STOP").putExtra("stopOrigin", "reset");
                // From API 26 the start goes through the NotificationHelper helper. Older releases
                // call startService directly.
                if (Build.VERSION.SDK_INT >= 26) {
                    NotificationHelper.startForegroundCompat(applicationContext, intent);
                } else {
                    applicationContext.startService(intent);
                }
                // Bumps the shared account generation counter atomically, before any stored data
                // is removed.
                AccountStore.accountGeneration.incrementAndGet();
                Status.INSTANCE.rememberIntent(applicationContext, false);
                Status.INSTANCE.clearSessionShadows(applicationContext);
                // The note key and the routing keys come from the same "tunnel" file in two
                // separate asynchronous edits.
                applicationContext.getSharedPreferences("tunnel", Context.MODE_PRIVATE).edit().remove("note").apply();
                applicationContext.getSharedPreferences("tunnel", Context.MODE_PRIVATE).edit().remove("routedDomains")
                        .remove("routedPrefixes").apply();
                LaunchRegistry.lockedPrefs(applicationContext).edit().remove("debug.panel").remove("circle.mode").apply();
                SharedPreferences notices = applicationContext.getSharedPreferences("notices", Context.MODE_PRIVATE);
                // Empties the whole "notices" file, not selected keys.
                notices.edit().clear().apply();
                DeviceKeys store = DeviceKeys.INSTANCE;
                // Locking on the shared DeviceKeys instance makes the clear, the cache reset and
                // the file deletion one step for any other code that locks on the same object.
                synchronized (store) {
                    Context appContext = applicationContext.getApplicationContext();
                    Object cleared;
                    try {
                        // commit writes synchronously. A thrown exception is caught and turned
                        // into a Result failure, so the wipe below still runs.
                        cleared = ((SharedPreferences) store.identityPrefs(appContext)).edit().clear().commit();
                    } catch (Throwable e) {
                        cleared = ResultKt.createFailure(e);
                    }
                    // Only a thrown exception counts as an error here. It is logged as a warning
                    // and does not stop the reset.
                    Throwable error = cleared instanceof Result.Failure ? ((Result.Failure) cleared).exception : null;
                    if (error != null) {
                        Log.w("DeviceKey", "could not clear the identity store before deleting it", error);
                    }
                    // Runs even when clearing the store failed, so the identity is removed either
                    // way.
                    store.wipe(appContext);
                    Log.i("DeviceKey", "identity wiped; this install is back to first run");
                }
                // The AwgKey wipe runs outside the DeviceKeys lock.
                AwgKey.INSTANCE.wipe(applicationContext);
                SharedPreferences tunnelPrefs = applicationContext.getSharedPreferences("tunnel", Context.MODE_PRIVATE);
                // A third edit of the "tunnel" file removes stop, switch, path, relink and
                // narration state. apply stores the changes in memory at once and writes to disk
                // later.
                tunnelPrefs.edit().remove("switchNote").remove("stopReason").remove("userStoppedAt")
                        .remove("autoSwitched").remove("intentOn").remove("lastRestore").remove("path.transport")
                        .remove("path.groupSelected").remove("path.region").remove("path.capacityMbps")
                        .remove("path.speedKbps").remove("path.directKbps").remove("path.directRuKbps")
                        .remove("relink.until").remove("relink.spent").remove("narration.note")
                        .remove("narration.firstAt").apply();
                File filesDir = applicationContext.getFilesDir();
                // Each log file has its own try, so a failure on one still lets the other be
                // deleted. Deleting a file that does not exist returns false and does not throw.
                for (String name : (List<String>) CollectionsKt.listOf(new String[]{"singbox.log", "stderr.log"})) {
                    try {
                        new File(filesDir, name).delete();
                    } catch (Throwable e1) {
                        ResultKt.createFailure(e1);
                    }
                }
                try {
                    // The "working" and "awg" trees are wrapped separately, so a failure in one
                    // does not skip the other.
                    FilesKt.deleteRecursively(new File(filesDir, "working"));
                } catch (Throwable e1) {
                    ResultKt.createFailure(e1);
                }
                try {
                    FilesKt.deleteRecursively(new File(filesDir, "awg"));
                } catch (Throwable e1) {
                    ResultKt.createFailure(e1);
                }
                try {
                    // listFiles returns null when the directory cannot be read, which is why the
                    // null check is needed. The cache directory's contents are deleted but the
                    // directory itself is kept.
                    File[] files = applicationContext.getCacheDir().listFiles();
                    if (files != null) {
                        int length = files.length;
                        for (int index = 0; index < length; index++) {
                            File file = files[index];
                            FilesKt.deleteRecursively(file);
                        }
                    }
                } catch (Throwable e1) {
                    ResultKt.createFailure(e1);
                }
                return Unit.INSTANCE;
            }
            case 1:
                ResultKt.throwOnFailure(obj);
                // Passes true to loadOrRefresh and ignores its result. Kind 4 passes false and
                // returns the result.
                AccountStore.loadOrRefresh(activity, true);
                return Unit.INSTANCE;
            case 2:
                ResultKt.throwOnFailure(obj);
                return LaunchRegistry.tunnelStatus(activity);
            case 3:
                ResultKt.throwOnFailure(obj);
                // Kinds 3, 7 and 9 share this same body.
                TunnelHelpers.refreshStatus(activity);
                return Unit.INSTANCE;
            case 4:
                ResultKt.throwOnFailure(obj);
                return AccountStore.loadOrRefresh(activity, false);
            case 5:
                ResultKt.throwOnFailure(obj);
                // The snapshot is stamped in whole seconds, for example 12345678 ms becomes 12345.
                LaunchRegistry.snapshotForSupport(activity);
                return Unit.INSTANCE;
            case 6: {
                ResultKt.throwOnFailure(obj);
                Context context = activity;
                SharedPreferences sharedPreferences = context.getSharedPreferences("tunnel", Context.MODE_PRIVATE);
                // Removes only the user-stop timestamp and leaves the rest of the "tunnel"
                // preferences in place.
                sharedPreferences.edit().remove("userStoppedAt").apply();
                return Unit.INSTANCE;
            }
            case 7:
                ResultKt.throwOnFailure(obj);
                TunnelHelpers.refreshStatus(activity);
                return Unit.INSTANCE;
            case 8: {
                Unit unit = Unit.INSTANCE;
                ResultKt.throwOnFailure(obj);
                MainActivity mainActivity = activity;
                // When the activity is no longer active, every step is skipped and the body just
                // returns Unit.
                if (mainActivity.isActive()) {
                    // The status is read once and kept on the activity.
                    mainActivity.tunnelStatus = LaunchRegistry.tunnelStatus(mainActivity);
                    // Each tile request sits in its own try, so a rejected request cannot stop the
                    // widget refresh or the UI redraw that follow.
                    for (Class tileClass : CollectionsKt.<Class>listOf(TunnelTileService.class)) {
                        try {
                            TileService.requestListeningState(mainActivity, new ComponentName(mainActivity, tileClass));
                        } catch (Throwable e) {
                            ResultKt.createFailure(e);
                        }
                    }
                    try {
                        TunnelWidgetProvider.refresh(mainActivity);
                    } catch (Throwable e) {
                        ResultKt.createFailure(e);
                    }
                    // Runs after tunnelStatus is assigned, so the redraw sees the fresh value.
                    mainActivity.refreshUi();
                }
                return unit;
            }
            case 9:
                ResultKt.throwOnFailure(obj);
                TunnelHelpers.refreshStatus(activity);
                return Unit.INSTANCE;
            case 10: {
                Unit unit = Unit.INSTANCE;
                ResultKt.throwOnFailure(obj);
                MainActivity mainActivity = activity;
                if (mainActivity.isActive()) {
                    // The same status read as kind 8, but without the tile and widget updates.
                    mainActivity.tunnelStatus = LaunchRegistry.tunnelStatus(mainActivity);
                    mainActivity.refreshUi();
                }
                return unit;
            }
            case 11:
                ResultKt.throwOnFailure(obj);
                return LaunchRegistry.tunnelStatus(activity);
            default:
                ResultKt.throwOnFailure(obj);
                return LaunchRegistry.tunnelStatus(activity);
        }
    }
}

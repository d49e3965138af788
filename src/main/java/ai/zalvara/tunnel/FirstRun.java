/*
 * Tracks one onboarding run in the "first_run" preferences. begin() either creates a random run id
 * with a start time or marks the run done. markReached() adds step names to "reached", and
 * unackedSteps() lists those not yet in "acked". isPending() gates recording and closes the run by
 * writing "done". Both writers edit under the instance lock and only then call showIfNeeded, which
 * dispatches a StartupTask at most once per process.
 */
package ai.zalvara.tunnel;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.DateUtils;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.collections.ArraysKt;
import kotlin.collections.EmptySet;
import kotlin.collections.SetsKt;
import kotlin.enums.EnumEntries;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Regex;

import org.json.JSONException;
import org.json.JSONObject;

// First-run step reporting: a run id is kept in the "first_run" preferences, reached steps are
// recorded until "online" is acknowledged or seven days have passed.
public final class FirstRun {
    /**
     * Null until loadLabMode runs; volatile so a value cached on one thread is seen on others.
     */
    public static volatile Boolean labMode;
    public static final FirstRun INSTANCE = new FirstRun();
    /**
     * Invoked as a Number and read as a millisecond time; it is compared with the stored
     * "startedAtMs".
     */
    public static final DeviceInfoSource clock = new DeviceInfoSource(1);
    public static final MultiFunction notifyDispatcher = new MultiFunction(6);
    public static final MultiFunction auxDispatcher = new MultiFunction(7);
    public static final MultiFunction reachDispatcher = new MultiFunction(8);
    public static final MultiFunction labFlagReader = new MultiFunction(9);
    /**
     * The first caller to win compareAndSet in showIfNeeded dispatches the task; nothing here
     * resets it, so later calls skip dispatch.
     */
    public static final AtomicBoolean showing = new AtomicBoolean(false);
    // A reason is only sent when it matches this pattern.
    public static final Regex runPattern = new Regex("^[a-z0-9_:.-]{1,48}$");

    /**
     * Builds the JSON body with fixed platform and build values and the lab flag added last. A
     * reason that fails the pattern is left out entirely: "net_timeout" is kept, while "Net
     * Timeout" (uppercase and a space) or any 49-character reason is dropped.
     */
    public static String buildPayload(String run, AnalyticsEvent event, String reason, boolean lab) throws JSONException {
        JSONObject object = new JSONObject().put("run", run).put("step", event.step).put("platform", "androidtv")
                .put("build", "125002033");
        if (reason != null) {
            if (!runPattern.matches(reason)) {
                reason = null;
            }
            if (reason != null) {
                object.put("reason", reason);
            }
        }
        String json = object.put("lab", lab).toString();
        Intrinsics.checkNotNullExpressionValue(json, "toString(...)");
        return json;
    }

    /**
     * Without the "noDisclosure" preference, reachDispatcher must return true before anything is
     * shown; false or a thrown error ends the call. With the preference set, that check is
     * skipped.
     */
    public static void showIfNeeded(Context context) {
        if (!prefs(context).getBoolean("noDisclosure", false)) {
            Object result;
            try {
                result = (Boolean) reachDispatcher.call(context);
            } catch (Throwable e) {
                result = ResultKt.createFailure(e);
            }
            Boolean fallback = Boolean.FALSE;
            if (!(Boolean) (result instanceof Result.Failure ? fallback : result)) {
                return;
            }
        }
        if (showing.compareAndSet(false, true)) {
            Context applicationContext = context.getApplicationContext();
            StartupTask task = new StartupTask(0, applicationContext);
            notifyDispatcher.call(task);
        }
    }

    public static boolean isPending(SharedPreferences preferences) {
        // Only a run that exists and is not done can be pending.
        if (!preferences.getBoolean("done", false) && preferences.contains("run")) {
            // Reporting ends seven days after the run started.
            if (((Number) clock.invoke()).longValue() - preferences.getLong("startedAtMs", 0L) > DateUtils.WEEK_IN_MILLIS) {
                preferences.edit().putBoolean("done", true).apply();
                return false;
            }
            Set<String> acked = preferences.getStringSet("acked", null);
            // A missing "acked" set counts as empty, so the run stays pending until "online" is
            // acknowledged.
            return !(acked == null ? EmptySet.INSTANCE : acked).contains("online");
        }
        return false;
    }

    /**
     * Results follow the declaration order of AnalyticsEvent, not the order steps were reached;
     * stored names that match no event are ignored.
     */
    public static ArrayList unackedSteps(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        SharedPreferences preferences = prefs(context);
        Set reached = preferences.getStringSet("reached", null);
        Set acked = EmptySet.INSTANCE;
        if (reached == null) {
            reached = acked;
        }
        Set<String> ackedSet = preferences.getStringSet("acked", null);
        if (ackedSet != null) {
            acked = ackedSet;
        }
        ArrayList list = new ArrayList<>();
        EnumEntries entries = kotlin.enums.EnumEntriesKt.enumEntries(AnalyticsEvent.values());
        Iterator iterator = entries.iterator();
        while (iterator.hasNext()) {
            AnalyticsEvent event = (AnalyticsEvent) iterator.next();
            if (reached.contains(event.step) && !acked.contains(event.step)) {
                list.add(event);
            }
        }
        return list;
    }

    public static SharedPreferences prefs(Context context) {
        SharedPreferences sharedPreferences = context.getApplicationContext().getSharedPreferences("first_run", Context.MODE_PRIVATE);
        Intrinsics.checkNotNullExpressionValue(sharedPreferences, "getSharedPreferences(...)");
        return sharedPreferences;
    }

    /**
     * Reads the flag once per process: only the exact value "true" gives true, and anything else,
     * including a thrown error, caches false.
     */
    public static void loadLabMode(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        if (labMode != null) {
            return;
        }
        Object result;
        try {
            result = Intrinsics.areEqual(labFlagReader.call(context), "true");
        } catch (Throwable e) {
            result = ResultKt.createFailure(e);
        }
        Boolean fallback = Boolean.FALSE;
        labMode = (Boolean) (result instanceof Result.Failure ? fallback : result);
    }

    /**
     * withDisclosure false sets "noDisclosure" permanently, since this code never clears it. A run
     * is created only when neither "run" nor "done" exists, and alreadyDone marks it done instead
     * of creating one.
     */
    public final void begin(Activity activity, boolean alreadyDone, boolean withDisclosure) {
        loadLabMode(activity);
        SharedPreferences preferences = prefs(activity);
        synchronized (this) {
            if (!withDisclosure && !preferences.getBoolean("noDisclosure", false)) {
                preferences.edit().putBoolean("noDisclosure", true).apply();
            }
            if (!preferences.contains("run") && !preferences.getBoolean("done", false)) {
                if (alreadyDone) {
                    preferences.edit().putBoolean("done", true).apply();
                } else {
                    SharedPreferences.Editor editor = preferences.edit();
                    byte[] bytes = new byte[16];
                    new SecureRandom().nextBytes(bytes);
                    // The sixteen random bytes are each mapped by MultiFunction(10) and joined
                    // with no separator. The start time goes into the same editor, so "run" and
                    // "startedAtMs" are written together.
                    editor.putString("run", ArraysKt.joinToString(bytes, "", "", "", -1, "...", new MultiFunction(10)))
                            .putLong("startedAtMs", ((Number) clock.invoke()).longValue()).apply();
                }
            }
        }
        // Runs outside the lock; isPending may itself write "done" for an expired run.
        if (isPending(preferences)) {
            showIfNeeded(activity);
        }
    }

    /**
     * Records a step once. Nothing more is recorded after the run stops pending or after "online"
     * has been reached.
     */
    public final void markReached(Context context, AnalyticsEvent e, String reason) {
        Intrinsics.checkNotNullParameter(context, "context");
        SharedPreferences sp = prefs(context);
        synchronized (this) {
            if (!isPending(sp)) {
                return;
            }
            Set reached = sp.getStringSet("reached", null);
            if (reached == null) {
                reached = EmptySet.INSTANCE;
            }
            if (reached.contains(e.step)) {
                return;
            }
            if (reached.contains("online")) {
                return;
            }
            // SetsKt.plus builds a new set, so the set returned by getStringSet is not modified in
            // place.
            SharedPreferences.Editor editor = sp.edit().putStringSet("reached", SetsKt.plus(reached, e.step));
            if (reason != null) {
                // The reason is stored under "reason.<step>" as given; no pattern check happens
                // here, unlike in buildPayload.
                editor.putString("reason.".concat(e.step), reason);
            }
            editor.apply();
        }
        // Only reached when a new step was recorded, because the early returns above skip it.
        showIfNeeded(context);
    }
}

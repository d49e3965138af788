/*
 * Reads a line configuration JSON into a Policy and answers per-network questions from it. The
 * Policy holds shared settings, per-line overrides and road orders. parseLineConfig reads the
 * top-level object as the shared FailoverSettings and the byLine wifi and cellular objects as
 * overrides, each through parseSettings, which reads numbers via readDouble and action lists via
 * parseActions. resolveSettings later lays the override stored under a network key over the shared
 * settings field by field. The getters read one merged field and substitute a fixed default while
 * it is still null. toJson writes settings back under the same keys, with flags as 1 or 0, so
 * parseSettings reads them back.
 */
package ai.zalvara.tunnel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import kotlin.NoWhenBranchMatchedException;
import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;
import kotlin.text.StringsKt;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Разбор `lineConfig` в [Policy] и эффективные настройки по сети. */
public abstract class LineConfig {

    /**
     * Fallback order used by actionsFor for every event other than SLOW when no allowed action is
     * configured.
     */
    public static final List DEFAULT_ACTIONS = CollectionsKt.listOf(new String[]{"same-pair", "next-road-same-exit", "next-exit"});
    /**
     * Fallback for SLOW when its configured list is missing or filters down to empty.
     */
    public static final List SLOW_ACTIONS = CollectionsKt.listOf("hold");
    public static final Set PROTOCOLS = SetsKt.setOf(new String[]{"tuic", "hy2", "awg"});

    // Допустимые действия реакции на событие линии.
    public static final Set ALLOWED_ACTIONS =
            SetsKt.setOf(new String[]{"same-pair", "next-road-same-exit", "ssh-same-exit", "next-exit",
                    "road-pass-then-move", "hold", "stop"});

    /**
     * Merged parallelDial, or false when neither the line override nor the shared settings set it,
     * or when acct or its policy is null.
     */
    public static boolean isParallelDial(Params acct, String networkKey) {
        Boolean v = resolveSettings(acct, networkKey).parallelDial;
        return (v != null) ? v : false;
    }

    /**
     * Same resolution as isParallelDial, applied to betterSearch, defaulting to false.
     */
    public static boolean isBetterSearch(Params acct, String networkKey) {
        Boolean v = resolveSettings(acct, networkKey).betterSearch;
        return (v != null) ? v : false;
    }

    /**
     * Merged failGate, defaulting to 2. A configured 0 or negative value is returned as is, since
     * only null is replaced.
     */
    public static int getFailGate(Params acct, String networkKey) {
        Integer v = resolveSettings(acct, networkKey).failGate;
        return (v != null) ? v : 2;
    }

    /** Тип сети по networkKey: префикс 'c:' — cellular, иначе wifi. */
    public static String networkTypeOf(String networkKey) {
        // Only the exact prefix c: counts, compared case-sensitively. Null, empty or any other key
        // gives wifi, e.g. c:home → cellular but C:home → wifi.
        return (networkKey != null && StringsKt.startsWith(networkKey, "c:", false)) ? "cellular" : "wifi";
    }

    /**
     * Merged deathBackoffMax, defaulting to 8; only a null merged value is replaced.
     */
    public static int getDeathBackoffMax(Params acct, String networkKey) {
        Integer v = resolveSettings(acct, networkKey).deathBackoffMax;
        return (v != null) ? v : 8;
    }

    /** Действия для события: из настроек остаются только допустимые; пустой список → значения по умолчанию. */
    public static List actionsFor(Params acct, String networkKey, LinkEvent situation) {
        // The merged settings decide the list. When a line override exists, its list, even an
        // empty one, replaces the shared list entirely rather than adding to it.
        FailoverSettings st = resolveSettings(acct, networkKey);
        Iterable byEvent;
        // Dispatch is on the enum ordinal: 0 to 3 select onNoLink, onLinkLoss, onStall and onSlow,
        // and any further constant throws NoWhenBranchMatchedException.
        switch (situation.ordinal()) {
            case 0:
                byEvent = st.onNoLink;
                break;
            case 1:
                byEvent = st.onLinkLoss;
                break;
            case 2:
                byEvent = st.onStall;
                break;
            case 3:
                byEvent = st.onSlow;
                break;
            default:
                throw new NoWhenBranchMatchedException();
        }
        List sel;
        // Filtering keeps order and repeats, e.g. [stop, bogus, hold] gives [stop, hold]. Lists
        // read by parseActions already have repeats removed.
        if (byEvent != null) {
            ArrayList allowed = new ArrayList();
            for (Object action : byEvent) {
                if (ALLOWED_ACTIONS.contains(action)) {
                    allowed.add(action);
                }
            }
            sel = CollectionsKt.toList(allowed);
        } else {
            sel = null;
        }
        // A missing list and a list whose entries were all rejected are treated alike, e.g.
        // onStall [bogus] falls back to DEFAULT_ACTIONS.
        if (sel == null ? true : (sel).isEmpty()) {
            // SLOW без настроек — hold.
            return (situation == LinkEvent.SLOW) ? SLOW_ACTIONS : DEFAULT_ACTIONS;
        }
        return sel;
    }

    /**
     * Merged ladderResetSeconds, defaulting to 600.
     */
    public static long getLadderResetSeconds(Params acct, String networkKey) {
        Long v = resolveSettings(acct, networkKey).ladderResetSeconds;
        return (v != null) ? v : 600L;
    }

    /**
     * Merged stallSeconds, defaulting to 15.
     */
    public static long getStallSeconds(Params acct, String networkKey) {
        Long v = resolveSettings(acct, networkKey).stallSeconds;
        return (v != null) ? v : 15L;
    }

    /**
     * Merged stallTxKb, defaulting to 32.
     */
    public static int getStallTxKb(Params acct, String networkKey) {
        Integer v = resolveSettings(acct, networkKey).stallTxKb;
        return (v != null) ? v : 32;
    }

    /** Параметры переключения при SLOW; незаданные поля — значения по умолчанию. */
    public static SwitchPolicy getRetryPolicy(Params acct, String networkKey) {
        // Each SwitchPolicy argument is filled independently. For example, setting only
        // slowHopRttMs to 300 gives (3, 5, 300, 200, 1800, 21600) in constructor order.
        FailoverSettings st = resolveSettings(acct, networkKey);
        return new SwitchPolicy(
                (st.slowReadings != null) ? st.slowReadings.intValue() : 3,
                (st.slowHopLossPct != null) ? st.slowHopLossPct.intValue() : 5,
                (st.slowHopRttMs != null) ? st.slowHopRttMs.intValue() : 150,
                (st.slowBetterPct != null) ? st.slowBetterPct.intValue() : 200,
                (st.slowCooldownSeconds != null) ? st.slowCooldownSeconds.longValue() : 1800L,
                (st.slowBenchSeconds != null) ? st.slowBenchSeconds.longValue() : 21600L);
    }

    /** Эффективные настройки сети: настройки линии из [Policy].byLine поверх общих.
     *  Без [acct] или policy — все поля не заданы. */
    public static FailoverSettings resolveSettings(Params acct, String networkKey) {
        // A null acct or a null policy both fall through to the all-null settings at the end, so
        // every getter then returns its default.
        if (acct != null) {
            Policy cfg = acct.policy;
            if (cfg != null) {
                FailoverSettings all = cfg.all;
                // Overrides are looked up by the network key exactly as passed. A Policy built by
                // parseLineConfig holds overrides only under wifi and cellular, so there only a
                // key equal to one of those strings finds one.
                FailoverSettings lineSpec = (FailoverSettings) cfg.byLine.get(networkKey);
                if (lineSpec == null) {
                    // Without an override the shared settings object itself is returned, not a
                    // merged copy.
                    return all;
                }
                // Поле за полем: незаданное в настройках линии берётся из общих.
                return new FailoverSettings(
                        (lineSpec.failGate != null) ? lineSpec.failGate : all.failGate,
                        (lineSpec.retryOnNoLink != null) ? lineSpec.retryOnNoLink : all.retryOnNoLink,
                        (lineSpec.graceSecondsUdp != null) ? lineSpec.graceSecondsUdp : all.graceSecondsUdp,
                        (lineSpec.stallTxKb != null) ? lineSpec.stallTxKb : all.stallTxKb,
                        (lineSpec.stallSeconds != null) ? lineSpec.stallSeconds : all.stallSeconds,
                        (lineSpec.restoreOnCheck != null) ? lineSpec.restoreOnCheck : all.restoreOnCheck,
                        (lineSpec.parallelDial != null) ? lineSpec.parallelDial : all.parallelDial,
                        (lineSpec.upgradeIfBetterX != null) ? lineSpec.upgradeIfBetterX : all.upgradeIfBetterX,
                        (lineSpec.moveWithhold != null) ? lineSpec.moveWithhold : all.moveWithhold,
                        (lineSpec.moveWindowSeconds != null) ? lineSpec.moveWindowSeconds : all.moveWindowSeconds,
                        (lineSpec.deathBackoffMax != null) ? lineSpec.deathBackoffMax : all.deathBackoffMax,
                        (lineSpec.longLifeSeconds != null) ? lineSpec.longLifeSeconds : all.longLifeSeconds,
                        (lineSpec.onNoLink != null) ? lineSpec.onNoLink : all.onNoLink,
                        (lineSpec.onLinkLoss != null) ? lineSpec.onLinkLoss : all.onLinkLoss,
                        (lineSpec.onStall != null) ? lineSpec.onStall : all.onStall,
                        (lineSpec.onSlow != null) ? lineSpec.onSlow : all.onSlow,
                        (lineSpec.betterSearch != null) ? lineSpec.betterSearch : all.betterSearch,
                        (lineSpec.ladderResetSeconds != null) ? lineSpec.ladderResetSeconds : all.ladderResetSeconds,
                        (lineSpec.slowReadings != null) ? lineSpec.slowReadings : all.slowReadings,
                        (lineSpec.slowHopLossPct != null) ? lineSpec.slowHopLossPct : all.slowHopLossPct,
                        (lineSpec.slowHopRttMs != null) ? lineSpec.slowHopRttMs : all.slowHopRttMs,
                        (lineSpec.slowBetterPct != null) ? lineSpec.slowBetterPct : all.slowBetterPct,
                        (lineSpec.slowCooldownSeconds != null) ? lineSpec.slowCooldownSeconds : all.slowCooldownSeconds,
                        (lineSpec.slowBenchSeconds != null) ? lineSpec.slowBenchSeconds : all.slowBenchSeconds);
            }
        }
        // Every field is null here, so each getter yields its default and actionsFor yields
        // DEFAULT_ACTIONS or SLOW_ACTIONS.
        return new FailoverSettings(null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
    }

    /** Разбор `lineConfig` в [Policy]. */
    public static Policy parseLineConfig(JSONObject json) {
        // Insertion-ordered map of overrides. It stays empty when byLine is absent or holds
        // neither wifi nor cellular as an object.
        LinkedHashMap byLineRaw = new LinkedHashMap();
        // из byLine читаются только ключи wifi и cellular
        JSONObject byLine = json.optJSONObject("byLine");
        if (byLine != null) {
            for (String net : (List<String>) CollectionsKt.listOf(new String[]{"wifi", "cellular"})) {
                // A wifi or cellular value that is not a JSON object is skipped, because
                // optJSONObject yields null for it.
                JSONObject lineJson = byLine.optJSONObject(net);
                if (lineJson != null) {
                    byLineRaw.put(net, parseSettings(lineJson));
                }
            }
        }
        // A missing id gives an empty string from optString, and a blank id (empty or whitespace
        // only) is stored as null.
        String id = json.optString("id");
        String str = StringsKt.isBlank(id) ? null : id;
        JSONObject roadOrder = json.optJSONObject("roadOrder");
        // The whole top-level object is read as the shared settings. parseSettings reads only the
        // setting keys it knows, so id, at, roadOrder and byLine do not affect them.
        FailoverSettings all = parseSettings(json);
        // A missing or JSON-null at gives 0, and optLong also gives 0 for a value it cannot read
        // as a number. Anything not above 0 is stored as null, e.g. at -5 → null.
        long at = !json.isNull("at") ? json.optLong("at") : 0L;
        // Road orders come from roadOrder.wifi and roadOrder.cellular. A missing roadOrder, a
        // missing array, or an array with no non-empty strings gives null for that order.
        Policy m4Policy = new Policy(str, (at > 0) ? Long.valueOf(at) : null, parseStringList((roadOrder != null) ? roadOrder.optJSONArray("wifi") : null), parseStringList((roadOrder != null) ? roadOrder.optJSONArray("cellular") : null), all, byLineRaw);
        return m4Policy;
    }

    public static String getRoadId(Params acct) {
        // Null when acct, its policy or the policy id is null; parseLineConfig stores a blank id
        // as null.
        return (acct != null && acct.policy != null) ? acct.policy.id : null;
    }

    /** Сериализация FailoverSettings → JSON: ключи только для заданных полей. */
    public static JSONObject toJson(FailoverSettings s) throws JSONException {
        // Null fields are left out rather than written as JSON null. parseSettings treats a
        // missing key and JSON null alike, so either form reads back as unset.
        JSONObject o = new JSONObject();
        if (s.failGate != null) o.put("failGate", s.failGate.intValue());
        // Flags are written as 1 or 0, and parseSettings turns any nonzero number back into true,
        // so each flag survives the round trip.
        if (s.retryOnNoLink != null) o.put("retryOnNoLink", s.retryOnNoLink ? 1 : 0);
        if (s.graceSecondsUdp != null) o.put("graceSecondsUdp", s.graceSecondsUdp.longValue());
        if (s.stallTxKb != null) o.put("stallTxKb", s.stallTxKb.intValue());
        if (s.stallSeconds != null) o.put("stallSeconds", s.stallSeconds.longValue());
        if (s.restoreOnCheck != null) o.put("restoreOnCheck", s.restoreOnCheck ? 1 : 0);
        if (s.parallelDial != null) o.put("parallelDial", s.parallelDial ? 1 : 0);
        if (s.upgradeIfBetterX != null) o.put("upgradeIfBetterX", s.upgradeIfBetterX.doubleValue());
        if (s.moveWithhold != null) o.put("moveWithhold", s.moveWithhold ? 1 : 0);
        if (s.moveWindowSeconds != null) o.put("moveWindowSeconds", s.moveWindowSeconds.longValue());
        if (s.deathBackoffMax != null) o.put("deathBackoffMax", s.deathBackoffMax.intValue());
        if (s.longLifeSeconds != null) o.put("longLifeSeconds", s.longLifeSeconds.longValue());
        // Action lists are written as JSON arrays in their current order. When parseActions reads
        // them back, it drops any entry not in ALLOWED_ACTIONS and any repeat.
        if (s.onNoLink != null) o.put("onNoLink", new JSONArray(s.onNoLink));
        if (s.onLinkLoss != null) o.put("onLinkLoss", new JSONArray(s.onLinkLoss));
        if (s.onStall != null) o.put("onStall", new JSONArray(s.onStall));
        if (s.onSlow != null) o.put("onSlow", new JSONArray(s.onSlow));
        if (s.betterSearch != null) o.put("betterSearch", s.betterSearch ? 1 : 0);
        if (s.ladderResetSeconds != null) o.put("ladderResetSeconds", s.ladderResetSeconds.longValue());
        if (s.slowReadings != null) o.put("slowReadings", s.slowReadings.intValue());
        if (s.slowHopLossPct != null) o.put("slowHopLossPct", s.slowHopLossPct.intValue());
        if (s.slowHopRttMs != null) o.put("slowHopRttMs", s.slowHopRttMs.intValue());
        if (s.slowBetterPct != null) o.put("slowBetterPct", s.slowBetterPct.intValue());
        if (s.slowCooldownSeconds != null) o.put("slowCooldownSeconds", s.slowCooldownSeconds.longValue());
        if (s.slowBenchSeconds != null) o.put("slowBenchSeconds", s.slowBenchSeconds.longValue());
        return o;
    }

    /** JSONObject настроек → FailoverSettings. null для ключа = «не задано». */
    public static FailoverSettings parseSettings(JSONObject o) {
        // Integer fields are truncated toward zero by the cast, e.g. failGate 2.9 → 2 and -1.5 →
        // -1. Under Java narrowing, values beyond the int range become Integer.MIN_VALUE or
        // Integer.MAX_VALUE.
        Integer failGate = null;
        Double rawFailGate = readDouble(o, "failGate");
        if (rawFailGate != null) failGate = Integer.valueOf((int) rawFailGate.doubleValue());
        Boolean retryOnNoLink = null;
        Double rawRetryOnNoLink = readDouble(o, "retryOnNoLink");
        // Any nonzero number is true, e.g. 0.5 or -1, and only 0 gives false. A missing, null or
        // non-numeric key leaves the flag null.
        if (rawRetryOnNoLink != null) retryOnNoLink = Boolean.valueOf(!(rawRetryOnNoLink.doubleValue() == 0.0d));
        Long graceSecondsUdp = null;
        Double rawGraceSecondsUdp = readDouble(o, "graceSecondsUdp");
        // Long fields are truncated the same way, e.g. graceSecondsUdp 7.8 → 7.
        if (rawGraceSecondsUdp != null) graceSecondsUdp = Long.valueOf((long) rawGraceSecondsUdp.doubleValue());
        Integer stallTxKb = null;
        Double rawStallTxKb = readDouble(o, "stallTxKb");
        if (rawStallTxKb != null) stallTxKb = Integer.valueOf((int) rawStallTxKb.doubleValue());
        Long stallSeconds = null;
        Double rawStallSeconds = readDouble(o, "stallSeconds");
        if (rawStallSeconds != null) stallSeconds = Long.valueOf((long) rawStallSeconds.doubleValue());
        Boolean restoreOnCheck = null;
        Double rawRestoreOnCheck = readDouble(o, "restoreOnCheck");
        if (rawRestoreOnCheck != null) restoreOnCheck = Boolean.valueOf(!(rawRestoreOnCheck.doubleValue() == 0.0d));
        Boolean parallelDial = null;
        Double rawParallelDial = readDouble(o, "parallelDial");
        if (rawParallelDial != null) parallelDial = Boolean.valueOf(!(rawParallelDial.doubleValue() == 0.0d));
        // Kept as the double that was read, fraction included, unlike the integer fields around
        // it.
        Double upgradeIfBetterX = readDouble(o, "upgradeIfBetterX");
        Boolean moveWithhold = null;
        Double rawMoveWithhold = readDouble(o, "moveWithhold");
        if (rawMoveWithhold != null) moveWithhold = Boolean.valueOf(!(rawMoveWithhold.doubleValue() == 0.0d));
        Long moveWindowSeconds = null;
        Double rawMoveWindowSeconds = readDouble(o, "moveWindowSeconds");
        if (rawMoveWindowSeconds != null) moveWindowSeconds = Long.valueOf((long) rawMoveWindowSeconds.doubleValue());
        Integer deathBackoffMax = null;
        Double rawDeathBackoffMax = readDouble(o, "deathBackoffMax");
        if (rawDeathBackoffMax != null) deathBackoffMax = Integer.valueOf((int) rawDeathBackoffMax.doubleValue());
        Long longLifeSeconds = null;
        Double rawLongLifeSeconds = readDouble(o, "longLifeSeconds");
        if (rawLongLifeSeconds != null) longLifeSeconds = Long.valueOf((long) rawLongLifeSeconds.doubleValue());
        // Each list is null when its key is not an array, and empty when every entry was rejected.
        // The two cases differ in resolveSettings, where an empty override list still replaces the
        // shared one.
        ArrayList onNoLink = parseActions(o, "onNoLink");
        ArrayList onLinkLoss = parseActions(o, "onLinkLoss");
        ArrayList onStall = parseActions(o, "onStall");
        ArrayList onSlow = parseActions(o, "onSlow");
        Boolean betterSearch = null;
        Double rawBetterSearch = readDouble(o, "betterSearch");
        if (rawBetterSearch != null) betterSearch = Boolean.valueOf(!(rawBetterSearch.doubleValue() == 0.0d));
        Long ladderResetSeconds = null;
        Double rawLadderResetSeconds = readDouble(o, "ladderResetSeconds");
        if (rawLadderResetSeconds != null) ladderResetSeconds = Long.valueOf((long) rawLadderResetSeconds.doubleValue());
        Integer slowReadings = null;
        Double rawSlowReadings = readDouble(o, "slowReadings");
        if (rawSlowReadings != null) slowReadings = Integer.valueOf((int) rawSlowReadings.doubleValue());
        Integer slowHopLossPct = null;
        Double rawSlowHopLossPct = readDouble(o, "slowHopLossPct");
        if (rawSlowHopLossPct != null) slowHopLossPct = Integer.valueOf((int) rawSlowHopLossPct.doubleValue());
        Integer slowHopRttMs = null;
        Double rawSlowHopRttMs = readDouble(o, "slowHopRttMs");
        if (rawSlowHopRttMs != null) slowHopRttMs = Integer.valueOf((int) rawSlowHopRttMs.doubleValue());
        Integer slowBetterPct = null;
        Double rawSlowBetterPct = readDouble(o, "slowBetterPct");
        if (rawSlowBetterPct != null) slowBetterPct = Integer.valueOf((int) rawSlowBetterPct.doubleValue());
        Long slowCooldownSeconds = null;
        Double rawSlowCooldownSeconds = readDouble(o, "slowCooldownSeconds");
        if (rawSlowCooldownSeconds != null) slowCooldownSeconds = Long.valueOf((long) rawSlowCooldownSeconds.doubleValue());
        Long slowBenchSeconds = null;
        Double rawSlowBenchSeconds = readDouble(o, "slowBenchSeconds");
        if (rawSlowBenchSeconds != null) slowBenchSeconds = Long.valueOf((long) rawSlowBenchSeconds.doubleValue());
        return new FailoverSettings(failGate, retryOnNoLink, graceSecondsUdp, stallTxKb, stallSeconds, restoreOnCheck, parallelDial, upgradeIfBetterX, moveWithhold, moveWindowSeconds, deathBackoffMax, longLifeSeconds, onNoLink, onLinkLoss, onStall, onSlow, betterSearch, ladderResetSeconds, slowReadings, slowHopLossPct, slowHopRttMs, slowBetterPct, slowCooldownSeconds, slowBenchSeconds);
    }

    /** Список действий по ключу: только допустимые, без повторов; нет массива → null. */
    public static final ArrayList parseActions(JSONObject o, String k) {
        // optJSONArray yields null for a missing key or a non-array value, which leaves the action
        // list unset rather than empty.
        JSONArray arr = o.optJSONArray(k);
        if (arr == null) return null;
        ArrayList res = new ArrayList();
        int length = arr.length();
        for (int i = 0; i < length; i++) {
            String action = arr.optString(i);
            // Order of first appearance is kept, e.g. [hold, stop, hold, fly] gives [hold, stop].
            if (ALLOWED_ACTIONS.contains(action) && !res.contains(action)) res.add(action);
        }
        return res;
    }

    /** Число по ключу; отсутствующий, null или нечисловой ключ → null. */
    public static final Double readDouble(JSONObject o, String k) {
        // isNull is true for a missing key as well as for an explicit JSON null.
        if (o.isNull(k)) return null;
        // NaN is the marker for a value optDouble cannot read as a number, so such values come
        // back as null instead of throwing.
        double v = o.optDouble(k, Double.NaN);
        return Double.isNaN(v) ? null : Double.valueOf(v);
    }

    /** Непустые строки без повторов; нет массива или он пуст → null. */
    public static ArrayList parseStringList(JSONArray array) {
        // Null input and an array left empty after filtering both give null, never an empty list.
        if (array != null) {
            ArrayList res = new ArrayList();
            int length = array.length();
            for (int i = 0; i < length; i++) {
                String s = array.optString(i);
                // Empty strings and repeats are dropped and order of first appearance is kept,
                // e.g. [a, "", b, a] gives [a, b].
                if (s.length() > 0 && !res.contains(s)) res.add(s);
            }
            if (!res.isEmpty()) return res;
        }
        return null;
    }

}

/*
 * Wraps one deferred action on a line as a Function0, with kind fixed by the constructor that was
 * used. Two constructors take a MainActivity and a PathSelection; the third takes a TunnelService
 * and a LinkEvent. The shared fields are typed loosely, and each branch of invoke casts them back,
 * so what a field holds depends on kind. The activity kinds save an updated path selection through
 * LaunchRegistry, run start/stop handling and refresh the UI. The service kind asks LaunchRegistry
 * to schedule the next check.
 */
package ai.zalvara.tunnel;

import android.content.ContextWrapper;

import java.util.Iterator;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

/**
 * Tunnel action selected by kind: 0 applies a chosen road, 1 applies a manual
 * line choice (falling back to the line's default road), 2 schedules the
 * service's next check for a line.
 */
public final class TunnelActionTask implements Function0 {
    /**
     * Set only by the constructors, to 0, 1 or 2. Kind 2 is handled in invoke's default branch.
     */
    public final int kind;
    public final Object extra;
    public final ContextWrapper context;
    /**
     * Passed on unchanged to PathSelections.update or to LaunchRegistry.scheduleCheck$default.
     */
    public final long time;
    public final Object state;
    public final Object info;
    public final String line;

    /**
     * For kind 2, state holds a since time that may be null, and info holds the settings that
     * LineConfig resolves per line.
     */
    public TunnelActionTask(LinkEvent extra, TunnelService context, long time, Long state, Params info,
            String line) {
        kind = 2;
        this.extra = extra;
        this.context = context;
        this.time = time;
        this.state = state;
        this.info = info;
        this.line = line;
    }

    /**
     * Each kind casts the fields to the types its constructor stored. Kinds 0 and 1 return
     * Unit.INSTANCE; kind 2 returns the scheduling result.
     */
    @Override
    public final Object invoke() {
        int kind = this.kind;
        Unit unit = Unit.INSTANCE;
        Object info = this.info;
        Object state = this.state;
        ContextWrapper context = this.context;
        Object extra = this.extra;
        switch (kind) {
            case 0:
                {
                    MainActivity activity = (MainActivity) context;
                    PathSelection selection = (PathSelection) state;
                    LineInfo lineInfo = (LineInfo) info;
                    String road = (String) extra;
                    String line = this.line;
                    // An empty line skips saving and start/stop handling, but the UI is still
                    // refreshed.
                    if (line.length() > 0) {
                        LaunchRegistry.savePathSelection(activity,
                                PathSelections.update(selection, line, lineInfo.lineId, road, time));
                        activity.handleStartStop();
                    }
                    activity.refreshUi();
                    return unit;
                }
            case 1:
                {
                    Endpoint endpoint = (Endpoint) extra;
                    LineInfo lineInfo = (LineInfo) info;
                    String defaultRoad = lineInfo.defaultRoad;
                    MainActivity activity = (MainActivity) context;
                    PathSelection selection = (PathSelection) state;
                    String line = this.line;
                    if (line.length() > 0) {
                        String road;
                        // The endpoint's road is used only when both the endpoint and its road are
                        // non-null; otherwise the line's default road is used.
                        if (endpoint == null || (road = endpoint.road) == null) {
                            road = defaultRoad;
                        }
                        // The road is kept only if the line offers it or it is the default one.
                        List roads = lineInfo.roads;
                        boolean known = false;
                        if (!roads.isEmpty()) {
                            Iterator iterator = roads.iterator();
                            while (iterator.hasNext()) {
                                // Each Road's transport is compared null-safely with the chosen
                                // road, and the first match ends the search.
                                if (Intrinsics.areEqual(((Road) iterator.next()).transport, road)) {
                                    known = true;
                                    break;
                                }
                            }
                        }
                        if (!known) {
                            // For example, if the line offers roads a and b with default d, a
                            // chosen road c falls back to d, while a chosen b is kept.
                            known = defaultRoad.equals(road);
                        }
                        LaunchRegistry.savePathSelection(activity,
                                PathSelections.update(selection, line, lineInfo.lineId, known ? road : defaultRoad, time));
                        // Unlike kind 0, kind 1 also applies the line's mode, parsed by
                        // LaunchRegistry, before start/stop handling.
                        activity.applyPathSelection(LaunchRegistry.parseMode(lineInfo.mode), "manual");
                        activity.handleStartStop();
                    }
                    activity.refreshUi();
                    return unit;
                }
            default:
                {
                    LinkEvent link = (LinkEvent) extra;
                    TunnelService service = (TunnelService) context;
                    Long since = (Long) state;
                    Params config = (Params) info;
                    boolean scheduled;
                    // With no link, the since time and the line settings are not used; null and 0
                    // are passed in their place.
                    if (link == LinkEvent.NO_LINK) {
                        scheduled = LaunchRegistry.scheduleCheck$default(service, time, null, 0L, 56);
                    } else {
                        // The interval comes from the line's ladderResetSeconds and falls back to
                        // 600 when unset. For example, null gives 600 and 120 gives 120.
                        Long interval = LineConfig.resolveSettings(config, line).ladderResetSeconds;
                        scheduled = LaunchRegistry.scheduleCheck$default(service, time, since,
                                interval != null ? interval.longValue() : 600L, 36);
                    }
                    // Returned boxed as the task's result, unlike the Unit that the activity kinds
                    // return.
                    return scheduled;
                }
        }
    }

    public TunnelActionTask(String line, MainActivity context, PathSelection state, LineInfo info, String extra,
            long time) {
        kind = 0;
        this.line = line;
        this.context = context;
        this.state = state;
        this.info = info;
        this.extra = extra;
        this.time = time;
    }

    public TunnelActionTask(String line, Endpoint extra, LineInfo info, MainActivity context, PathSelection state,
            long time) {
        kind = 1;
        this.line = line;
        this.extra = extra;
        this.info = info;
        this.context = context;
        this.state = state;
        this.time = time;
    }
}

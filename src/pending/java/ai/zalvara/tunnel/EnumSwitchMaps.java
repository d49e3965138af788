/*
 * Builds switch lookup tables, one int array per enum, indexed by constant ordinal and holding a
 * case number from 1 up; a 0 entry matches no case. Only the TunnelPhase table is kept in a static
 * field.
 */
package ai.zalvara.tunnel;

/** Ordinal lookup tables for switches over enums. */
public abstract class EnumSwitchMaps {
    /**
     * Ordinals map as 1 to 1, 2 to 2, 0 to 3 and 3 to 4, so a switch over TunnelPhase lists
     * ordinal 0 third; any higher ordinal stays 0.
     */
    public static final int[] $SwitchMap$ai$zalvara$tunnel$TunnelPhase;

    static {
        // Sized from values() so every ordinal has a slot, starting at 0.
        int[] phaseMap = new int[TunnelPhase.values().length];
        try {
            phaseMap[1] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            phaseMap[2] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            phaseMap[0] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            phaseMap[3] = 4;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$ai$zalvara$tunnel$TunnelPhase = phaseMap;
        // Rating ordinals 0, 1 and 2 map to cases 1, 2 and 3 in order.
        int[] ratingMap = new int[RatingLevel.values().length];
        try {
            ratingMap[0] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            ratingMap[1] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            ratingMap[2] = 3;
        } catch (NoSuchFieldError e) {}
        int[] toggleMap = new int[ToggleState.values().length];
        try {
            toggleMap[0] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            toggleMap[1] = 2;
        } catch (NoSuchFieldError e) {}
        int[] stageMap = new int[ProbeStage.values().length];
        try {
            stageMap[0] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            stageMap[1] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            stageMap[2] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            stageMap[3] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            stageMap[4] = 5;
        } catch (NoSuchFieldError e) {}
        // Ordinal 2 comes before ordinal 1 here: 0 to 1, 2 to 2, 1 to 3.
        int[] routeModeMap = new int[RouteMode.values().length];
        try {
            routeModeMap[0] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            routeModeMap[2] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            routeModeMap[1] = 3;
        } catch (NoSuchFieldError e) {}
        int[] linkKindMap = new int[LinkKind.values().length];
        try {
            linkKindMap[0] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            linkKindMap[1] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            linkKindMap[2] = 3;
        } catch (NoSuchFieldError e) {}
        // Ordinal 0 is the last case: 1 to 1, 3 to 2, 2 to 3, 4 to 4, 0 to 5.
        int[] checkStepMap = new int[CheckStep.values().length];
        try {
            checkStepMap[1] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            checkStepMap[3] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            checkStepMap[2] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            checkStepMap[4] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            checkStepMap[0] = 5;
        } catch (NoSuchFieldError e) {}
    }
}

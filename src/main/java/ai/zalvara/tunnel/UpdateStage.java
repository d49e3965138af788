/*
 * The five stages an update can be in. Ordinals follow declaration order, so NOTHING is 0.
 */
package ai.zalvara.tunnel;

public enum UpdateStage {
    NOTHING,
    PLAY_LISTING,
    PLAY_FLOW,
    PLAY_COMPLETE,
    APK_DOWNLOAD
}

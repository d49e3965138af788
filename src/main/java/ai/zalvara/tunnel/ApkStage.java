/*
 * Six constants whose ordinals follow their declaration order.
 */
package ai.zalvara.tunnel;

public enum ApkStage {
    HIDDEN,
    DOWNLOADING_APK,
    ADOPT,
    PLAY_READY,
    PLAY_DOWNLOADING,
    AVAILABLE
}

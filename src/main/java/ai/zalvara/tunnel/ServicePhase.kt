package ai.zalvara.tunnel

/** A phase [TunnelService.runPhase] runs; [mode] is the service mode while it runs. */
enum class ServicePhase(val mode: String) {
    /** A slow move to another road or exit. */
    MOVING("moving"),
}

package ai.zalvara.tunnel

/** The path an update download attempt takes: the default route (through the tunnel) or bound to the network underneath. */
enum class TunnelRoute {
    TUNNEL,
    OFF_TUNNEL,
}

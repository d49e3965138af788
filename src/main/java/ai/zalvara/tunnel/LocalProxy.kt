package ai.zalvara.tunnel

/** The engine's local HTTP proxy on 127.0.0.1:[port]. */
data class LocalProxy(val port: Int)

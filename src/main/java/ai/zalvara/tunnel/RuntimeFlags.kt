package ai.zalvara.tunnel

import java.util.concurrent.atomic.AtomicBoolean

/** Process-wide flags. */
object RuntimeFlags {
    /** Set while a first activation (no install token yet) is in flight. */
    @JvmField
    val connecting = AtomicBoolean(false)
}

package ai.zalvara.tunnel

import kotlinx.coroutines.CoroutineScope

/**
 * Background bodies the speed watch launches on [TunnelService.scope], selected by [kind]:
 * 0 refreshes the parameters (every 15 minutes), 1 is the switch probe of auto mode.
 */
class ServiceTask(private val svc: TunnelService, private val kind: Int) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        when (kind) {
            0 -> try {
                AccountStore.refreshOnBothPaths(svc)
            } finally {
                svc.refreshRunning = false
            }
            else -> try {
                // The candidates are probed against the latest rated window.
                val last = synchronized(svc.windowSamples) { svc.windowSamples.toList() }.filterNotNull().lastOrNull()
                @Suppress("UNCHECKED_CAST")
                (SpeedProbe(svc, last, null, 1) as suspend CoroutineScope.() -> Unit).invoke(scope)
            } finally {
                svc.switchInProgress = false
            }
        }
    }
}

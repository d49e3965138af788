package ai.zalvara.tunnel

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

internal class ProbeCombiner(
    private val firstProbe: suspend () -> Params?,
    private val secondProbe: suspend () -> Any?,
    private val thirdProbe: suspend () -> Result<Any?>,
    private val fourthProbe: suspend () -> String?,
) {
    /**
     * Runs the other three probes in parallel and waits for all of them (the second probe's
     * result is not kept); only then runs the first probe.
     */
    suspend fun run(): ReadResult = coroutineScope {
        val permsD = async { secondProbe() }
        val usageD = async { thirdProbe() }
        val netD = async { fourthProbe() }
        // Awaited even though the value is dropped, so its failure still fails the whole run.
        permsD.await()
        val usage = usageD.await()
        val net = netD.await()
        // Runs only after the three parallel probes finish; if any of them throws, coroutineScope
        // cancels the others and this never runs.
        val localInfo = firstProbe()
        ReadResult(usage, net, localInfo)
    }
}

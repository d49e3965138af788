package ai.zalvara.tunnel

import android.content.Context
import io.nekohasekai.libbox.CommandClient
import io.nekohasekai.libbox.CommandClientHandler
import io.nekohasekai.libbox.CommandClientOptions
import io.nekohasekai.libbox.Libbox
import io.nekohasekai.libbox.StatusMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Watches the running session and publishes the link reading ([LinkSignal]) every [POLL_MS], with
 * the traffic the engine's status client reports. The link is up while the exit answers a probe
 * through the session (the parameter set's vantage, which the profile routes through the tunnel),
 * or, for a session with [linkUpOverride] (awg), while that says so; null is no evidence.
 * [onSignal] runs after every reading, [onLinkLost] once after [LOSS_READINGS] down readings in a row.
 */
class LinkWatch(
    private val context: Context,
    private val onSignal: () -> Unit,
    private val onLinkLost: () -> Unit,
    private val linkUpOverride: (() -> Boolean?)? = null,
) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** The status client this watch holds; null once stopped. */
    @Volatile var client: CommandClient? = null
        private set

    @Volatile private var traffic = ""

    fun start() {
        val handler = object : CommandClientHandler {
            override fun connected() {}
            override fun disconnected(message: String?) {}
            override fun writeStatus(message: StatusMessage) {
                traffic = "${message.uplinkTotal}/${message.downlinkTotal}"
            }
        }
        val options = CommandClientOptions().apply {
            command = Libbox.CommandStatus
            statusInterval = STATUS_INTERVAL_MS * 1_000_000L
        }
        val statusClient = Libbox.newCommandClient(handler, options)
        client = statusClient
        scope.launch { ClientConnectRetry(this@LinkWatch, statusClient).run() }
        scope.launch {
            var down = 0
            while (isActive) {
                delay(POLL_MS)
                val up = if (linkUpOverride != null) linkUpOverride.invoke()
                    else AccountStore.storedParams(context)?.vantage
                        ?.let { VantageClient.fetchAnswer(it.port, PROBE_TIMEOUT_MS, it.address) != null }
                if (up != null) {
                    LinkSignal.publish(context, up, traffic)
                    down = if (up) 0 else down + 1
                }
                onSignal()
                if (down == LOSS_READINGS) onLinkLost()
            }
        }
    }

    fun stop() {
        val held = client
        client = null
        scope.cancel()
        runCatching { held?.disconnect() }
    }

    companion object {
        const val POLL_MS = 5_000L
        const val STATUS_INTERVAL_MS = 1_000L
        const val LOSS_READINGS = 3
        const val PROBE_TIMEOUT_MS = 4_000
    }
}

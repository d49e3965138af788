package ai.zalvara.tunnel

import android.util.Log
import io.nekohasekai.libbox.CommandClient
import kotlinx.coroutines.delay

internal class ClientConnectRetry(
    private val watch: LinkWatch,
    private val client: CommandClient,
) {
    /**
     * Connects the status client: up to ten attempts, half a second apart. Stops early once
     * the watch no longer holds this client.
     */
    suspend fun run() {
        // Each failed attempt waits 500 ms, including the tenth, so giving up takes about five
        // seconds.
        for (i in 0 until 10) {
            if (watch.client !== client) return                      // the watch has moved on to another client
            try {
                client.connect()
                Log.i("LinkWatch", "status client connected on attempt ${i + 1}")
                return
            } catch (_: Throwable) {
                delay(500L)
            }
        }
        // All ten attempts failed; this only logs, and the caller is not told.
        Log.e("LinkWatch", "status client never connected — the switch will stay unproven")
    }
}

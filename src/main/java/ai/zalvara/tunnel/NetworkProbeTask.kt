package ai.zalvara.tunnel

import android.net.Network
import org.json.JSONArray
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.URL

fun ControlPlaneClient.isHostUp(host: String): Boolean {
    val connection = connectionFactory.invoke(URL(host + "/healthz")) as HttpURLConnection
    connection.requestMethod = "GET"
    connection.connectTimeout = 6000
    connection.readTimeout = 7000
    // Redirects are not followed, so a 3xx status counts as a reply.
    connection.instanceFollowRedirects = false
    try {
        val responseCode = connection.responseCode
        // Close whichever body stream the server returned; failures here are ignored.
        runCatching {
            val stream = if (responseCode in 200..299) connection.inputStream else connection.errorStream
            stream?.close()
        }
        // Any HTTP status, including 4xx and 5xx, means up. A connect or read failure throws
        // instead of returning false.
        return responseCode > 0
    } finally {
        connection.disconnect()
    }
}

/**
 * This keeps only the last array passed to the callback, not all of them. It returns null if the
 * callback is never called.
 */
fun collectBytes(read: ((ByteArray) -> Unit) -> Unit): ByteArray? {
    var bytes: ByteArray? = null
    read { bytes = it }
    return bytes
}

fun LocalProxy.openViaProxy(url: URL): HttpURLConnection =
    url.openConnection(Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", port))) as HttpURLConnection

fun Network.openHttpConnection(url: URL): HttpURLConnection = openConnection(url) as HttpURLConnection

fun JSONArray.stringAt(index: Int): String = optString(index)

fun Params.regionFor(host: String): String? {
    return endpoints.firstOrNull { it.host == host }?.region
}

/**
 * The request helpers above as one-argument functions, by [kind]: 0 asks whether a host is up
 * through the [capture]d ControlPlaneClient, 1 keeps a response body in the captured Ref.ObjectRef,
 * 3 opens a URL on the captured Network.
 */
class NetworkProbeTask(private val kind: Int, private val capture: Any) : (Any?) -> Any? {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(arg: Any?): Any? = when (kind) {
        0 -> (capture as ControlPlaneClient).isHostUp(arg as String)
        1 -> { (capture as kotlin.jvm.internal.Ref.ObjectRef<Any?>).element = arg; Unit }
        else -> (capture as Network).openHttpConnection(arg as URL)
    }
}

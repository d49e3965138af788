package ai.zalvara.tunnel

import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.security.SecureRandom

/**
 * The vantage probes: the guided race's per-candidate profile and sockets (ProbeTask), the window
 * read of the race measure (MeasureTask) and the periodic throughput probe (SpeedProbe).
 *
 * Every measurement asks the vantage for `GET /v1/measure?bytes=<cap>` and counts body bytes;
 * the egress check asks `GET /v1/vantage?n=<nonce>` and reads the signed answer as
 * [VantageClient] does.
 */
object NetProbes {

    /** Connect and read budget of one probe socket, as the vantage answer's (MeasureTask). */
    private const val TIMEOUT_MS = 8000

    /** The race window when no policy says otherwise (MeasureTask): 8 MiB within 6 s. */
    private const val RACE_CAP_BYTES = 8 * 1024 * 1024
    private const val RACE_WINDOW_MS = 6000

    /** Fewer body bytes than this is no sample (MeasureTask). */
    private const val MIN_SAMPLE_BYTES = 65536

    /** Largest header block read before the body. */
    private const val MAX_HEADER_BYTES = 16384

    private val HEADER_END = "\r\n\r\n".toByteArray(Charsets.UTF_8)

    /**
     * The sing-box profile of one probe: a socks inbound on 127.0.0.1:[localPort] and everything
     * out through [endpoint]. The carrier outbound is built as ProfileBuilder builds it; a
     * transport without one goes over ssh with this device's [identity], as the profile's exit-ssh.
     * [domain] is the account's domain; the probe dials by address and puts it nowhere.
     */
    @JvmStatic
    fun buildProbeProfile(endpoint: Endpoint, identity: Identity, clientVersion: String, localPort: Int, domain: String?): String {
        val outbound = ProfileBuilder.buildOutbound(endpoint, "probe", null, BandwidthPolicy(null, null, null, null, null, null))
            ?: JSONObject().put("type", "ssh")
                .put("server", endpoint.host)
                .put("server_port", endpoint.port)
                .put("private_key", JSONArray(OpenSshKeys.privateKeyPem(identity.seed, identity.publicKey, "vseti-install")))
                .put("host_key", JSONArray(listOf(endpoint.hostKey)))
                .put("client_version", clientVersion)
        outbound.put("tag", "probe")
        val inbound = JSONObject().put("type", "socks").put("tag", "probe-in")
            .put("listen", "127.0.0.1").put("listen_port", localPort)
        return JSONObject()
            .put("log", JSONObject().put("level", "warn"))
            .put("inbounds", JSONArray().put(inbound))
            .put("outbounds", JSONArray().put(outbound))
            // auto_detect_interface makes the engine hand each socket to ProbePlatform to protect.
            .put("route", JSONObject().put("final", "probe").put("auto_detect_interface", true))
            .toString()
    }

    /**
     * A socket through the probe's socks inbound on 127.0.0.1:[localPort], connected on to the
     * vantage at [vantageAddress]:[remotePort]. Throws when the inbound or the connect fails.
     */
    @JvmStatic
    fun openProbeSocket(localPort: Int, remotePort: Int, vantageAddress: String): Socket {
        val socket = Socket()
        try {
            socket.connect(InetSocketAddress(InetAddress.getLoopbackAddress(), localPort), TIMEOUT_MS)
            socket.soTimeout = TIMEOUT_MS
            val output = socket.getOutputStream()
            val input = socket.getInputStream()
            // Greeting: version 5, one method, no authentication.
            output.write(byteArrayOf(5, 1, 0))
            output.flush()
            val method = readExactly(input, 2)
            if (method[0] != 5.toByte() || method[1] != 0.toByte()) throw IOException("socks: no acceptable method")
            // CONNECT to an IPv4 literal as an address, anything else as a name.
            val address = if (NetUtils.ipv4Addresses(vantageAddress).isNotEmpty()) {
                byteArrayOf(1) + InetAddress.getByName(vantageAddress).address
            } else {
                val name = vantageAddress.toByteArray(Charsets.UTF_8)
                byteArrayOf(3, name.size.toByte()) + name
            }
            output.write(byteArrayOf(5, 1, 0) + address + byteArrayOf((remotePort shr 8).toByte(), remotePort.toByte()))
            output.flush()
            val reply = readExactly(input, 4)
            if (reply[1] != 0.toByte()) throw IOException("socks: connect refused (${reply[1]})")
            // The bound address and port that follow are not needed.
            val bound = when (reply[3].toInt()) {
                1 -> 4
                4 -> 16
                3 -> readExactly(input, 1)[0].toInt() and 0xFF
                else -> throw IOException("socks: bad address type ${reply[3]}")
            }
            readExactly(input, bound + 2)
            return socket
        } catch (t: Throwable) {
            socket.close()
            throw t
        }
    }

    /**
     * The race measure over a probe socket: KB/s and the body bytes of one window, or null when
     * fewer than 64 KiB came (the download was incomplete). The time counts from the request.
     */
    @JvmStatic
    fun readProbeResult(socket: Socket): Pair<Double, Int>? {
        val start = System.nanoTime()
        val received = readWindow(socket, measureRequest(RACE_CAP_BYTES), RACE_CAP_BYTES, start + RACE_WINDOW_MS * 1_000_000L)
            ?: return null
        return sample(received, start, MIN_SAMPLE_BYTES)
    }

    /**
     * Asks the vantage over a probe socket whether the traffic left where it should. true when
     * the signed answer says ours, false when not, null for no usable answer. The request and its
     * checks are [VantageClient.fetchAnswer]'s; [vantageAddress] is where the socket leads.
     */
    @JvmStatic
    @OptIn(kotlin.io.encoding.ExperimentalEncodingApi::class)
    fun checkEgress(socket: Socket, vantageAddress: String): Boolean? {
        val rand = ByteArray(16)
        SecureRandom().nextBytes(rand)
        val nonce = Base64Utils.absentCodec.encode(rand, 0, rand.size)
        val output = socket.getOutputStream()
        output.write("GET /v1/vantage?n=$nonce HTTP/1.1\r\nHost: vantage\r\nConnection: close\r\n\r\n".toByteArray(Charsets.UTF_8))
        output.flush()
        val data = runCatching {
            VantageClient.readAnswer(socket.getInputStream(), socket, System.nanoTime() + TIMEOUT_MS * 1_000_000L)
        }.getOrNull() ?: return null
        val body = VantageClient.extractBody(data, true) ?: return null
        val payload = runCatching { SignedEnvelope.openEnvelope(body, VantageClient.keyProvider.value as ByteArray) }.getOrNull()
            ?: return null
        val answer = runCatching { JSONObject(payload) }.getOrNull() ?: return null
        // The answer must be to this nonce, name a source and say "ours".
        if (answer.optString("kind") != "vantage" || answer.optString("n") != nonce) return null
        if (answer.optString("src").isBlank() || !answer.has("ours")) return null
        return answer.optBoolean("ours", false)
    }

    /**
     * The periodic probe straight to the vantage at [address]:[port] (routed into the tunnel):
     * [bytes] asked for, KB/s and the body bytes received, or null for no answer.
     */
    @JvmStatic
    fun measureThroughput(port: Int, bytes: Int, address: String): Pair<Double, Int>? {
        val start = System.nanoTime()
        val received = runCatching {
            Socket().use { socket ->
                socket.connect(InetSocketAddress(InetAddress.getByName(address), port), TIMEOUT_MS)
                readWindow(socket, measureRequest(bytes), bytes, start + TIMEOUT_MS * 1_000_000L)
            }
        }.getOrNull() ?: return null
        return sample(received, start, 1)
    }

    /**
     * Sends [request] to [address]:[port] and counts the answer's body bytes until [cap], the end
     * of the stream or [timeoutMs] from the call, connect included; null when no answer came.
     */
    @JvmStatic
    fun measureWindow(address: String, port: Int, request: ByteArray, cap: Int, timeoutMs: Int): Int? {
        val deadline = System.nanoTime() + timeoutMs * 1_000_000L
        Socket().use { socket ->
            socket.connect(InetSocketAddress(InetAddress.getByName(address), port), timeoutMs)
            return readWindow(socket, request, cap, deadline)
        }
    }

    private fun measureRequest(cap: Int): ByteArray =
        "GET /v1/measure?bytes=$cap HTTP/1.1\r\nHost: measure\r\nConnection: close\r\n\r\n".toByteArray(Charsets.UTF_8)

    /** KB/s of [received] bytes since [start], or null below [minBytes] or with no measurable time. */
    private fun sample(received: Int, start: Long, minBytes: Int): Pair<Double, Int>? {
        val ms = (System.nanoTime() - start) / 1.0E6
        if (received < minBytes || ms <= 0.0) return null
        return Pair(received / 1024.0 / (ms / 1000.0), received)
    }

    /**
     * Writes [request], reads the header block and counts body bytes until [cap], the end of the
     * stream or [deadline] (System.nanoTime). null when the headers did not come whole in time or
     * the status is not 2xx.
     */
    private fun readWindow(socket: Socket, request: ByteArray, cap: Int, deadline: Long): Int? {
        val output = socket.getOutputStream()
        output.write(request)
        output.flush()
        val input = socket.getInputStream()
        val buffer = ByteArray(65536)
        val head = ByteArrayOutputStream()
        var body = 0
        try {
            // Headers first; bytes after the blank line already count as body.
            while (true) {
                if (!setReadTimeout(socket, deadline)) return null
                val n = input.read(buffer)
                if (n < 0) return null
                head.write(buffer, 0, n)
                val bytes = head.toByteArray()
                val end = VantageClient.indexOfBytes(0, bytes, HEADER_END)
                if (end >= 0) {
                    val status = String(bytes, 0, end, Charsets.UTF_8).substringBefore("\r\n").split(" ").getOrNull(1)
                    if (status == null || !status.startsWith("2")) return null
                    body = bytes.size - end - HEADER_END.size
                    break
                }
                if (head.size() > MAX_HEADER_BYTES) return null
            }
        } catch (_: SocketTimeoutException) {
            return null
        }
        try {
            while (body < cap) {
                if (!setReadTimeout(socket, deadline)) break
                val n = input.read(buffer, 0, minOf(buffer.size, cap - body))
                if (n < 0) break
                body += n
            }
        } catch (_: SocketTimeoutException) {
            // The window ended with the read: what came so far is the count.
        }
        return minOf(body, cap)
    }

    /** Sets the read timeout to what is left before [deadline]; false once nothing is left. */
    private fun setReadTimeout(socket: Socket, deadline: Long): Boolean {
        val left = (deadline - System.nanoTime()) / 1_000_000L
        if (left <= 0) return false
        socket.soTimeout = left.coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
        return true
    }

    private fun readExactly(input: InputStream, count: Int): ByteArray {
        val out = ByteArray(count)
        var read = 0
        while (read < count) {
            val n = input.read(out, read, count - read)
            if (n < 0) throw IOException("socks: stream ended")
            read += n
        }
        return out
    }
}

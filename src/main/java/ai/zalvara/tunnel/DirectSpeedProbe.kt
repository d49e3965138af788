package ai.zalvara.tunnel

/**
 * Measures download throughput over a direct HTTPS socket.
 *
 * A ranged GET is sent over a plain TLS socket and the body is timed. When the
 * measurement is required to be off the tunnel, a socket whose local address
 * falls into the tunnel's address space yields no result.
 *
 * Returns KB/s, or null when the socket, TLS, request or read fails or the
 * result cannot be trusted.
 */
internal object DirectSpeedProbe {

    /** Default probe size. */
    private const val DEFAULT_MAX_BYTES = 2 * 1024 * 1024 // 2 MiB
    private const val DEFAULT_TIMEOUT_MS = 45_000

    @JvmStatic
    fun measureUrl(url: String): Double? =
        measureRange(url, DEFAULT_MAX_BYTES, DEFAULT_TIMEOUT_MS, requireOffTunnel = true, deadlineMs = null)

    /** Address prefixes of the tunnel interface. */
    @JvmStatic
    val tunnelPrefixes = listOf("172.19.0.", "fdfe:dcba:9876:")

    fun isTunnelHost(host: String?): Boolean {
        // Null or blank counts as tunnel. Lowercasing lets IPv6 hex match the prefixes.
        val addr = host?.takeIf { it.isNotBlank() }?.substringBefore("/")?.lowercase()
            ?: return true // no address counts as tunnel (fail closed)
        return tunnelPrefixes.any { addr.startsWith(it) }
    }

    /**
     * Ranged GET over a raw TLS socket. The headers are read up to the blank line, then the body is read
     * until the stream closes or until [maxBytes].
     *
     * Without [deadlineMs], a body shorter than [maxBytes] is not a measurement and yields null.
     *
     * [deadlineMs], if set, is a budget for reading the body, counted from the end of the headers. When it
     * runs out, the bytes read so far are used for the result.
     *
     * [requireOffTunnel]: give up if the socket came up on the tunnel.
     */
    @JvmStatic
    fun measureRange(
        url: String,
        maxBytes: Int,
        timeoutMs: Int,
        requireOffTunnel: Boolean,
        deadlineMs: Int?,
    ): Double? {
        val u = try { java.net.URI(url) } catch (_: Throwable) { return null }
        val host = u.host ?: return null
        val scheme = u.scheme?.lowercase() ?: return null
        if (scheme != "https") return null // only HTTPS is measured
        // URI gives -1 when no port is present.
        val port = if (u.port > 0) u.port else 443
        val path = (u.rawPath?.takeIf { it.isNotEmpty() } ?: "/") + (u.rawQuery?.let { "?$it" } ?: "")
        var socket: javax.net.ssl.SSLSocket? = null
        try {
            val s = javax.net.ssl.SSLSocketFactory.getDefault().createSocket() as javax.net.ssl.SSLSocket
            socket = s
            s.soTimeout = timeoutMs
            s.connect(java.net.InetSocketAddress(host, port), timeoutMs)
            s.startHandshake()

            // The local address is checked after the handshake but before any request is sent, so
            // no body is read over the tunnel.
            val sock = s.localAddress?.hostAddress
            if (requireOffTunnel && isTunnelHost(sock)) {
                android.util.Log.d("DirectMeasure", "direct: refused — the socket came up on the tunnel")
                return null
            }

            // The range asks for exactly maxBytes. For 2 MiB that is bytes=0-2097151. Identity
            // encoding and Connection: close let the byte count and EOF mark the body.
            val req = "GET $path HTTP/1.1\r\nHost: $host\r\nRange: bytes=0-${maxBytes - 1}\r\nAccept-Encoding: identity\r\nConnection: close\r\n\r\n"
            s.outputStream.write(req.toByteArray(Charsets.UTF_8))
            s.outputStream.flush()

            val input = s.inputStream
            // Skip the headers up to \r\n\r\n.
            val sep = byteArrayOf('\r'.code.toByte(), '\n'.code.toByte(), '\r'.code.toByte(), '\n'.code.toByte())
            var matched = 0
            while (matched < sep.size) {
                val b = input.read()
                if (b < 0) return null // EOF without headers: nothing measured
                // On a mismatch, a '\r' may itself start the separator, so the count restarts at 1
                // instead of 0. For example, "\r\n\r\r\n\r\n" is still found.
                matched = if (b.toByte() == sep[matched]) matched + 1
                          else if (b.toByte() == sep[0]) 1 else 0
            }

            // Body: read to EOF/maxBytes.
            val start = System.nanoTime()
            val buf = ByteArray(32768)
            if (deadlineMs != null) {
                var read = 0
                while (read < maxBytes) {
                    // The budget counts from the end of the headers, not from connect.
                    val remainingMs = deadlineMs - (System.nanoTime() - start) / 1_000_000L
                    if (remainingMs <= 0L) break
                    // The read timeout shrinks to the remaining budget. It is kept at least 1
                    // because a timeout of 0 means waiting forever.
                    s.soTimeout = remainingMs.toInt().coerceAtLeast(1)
                    val cap = minOf(buf.size, maxBytes - read)
                    try {
                        val n = input.read(buf, 0, cap)
                        if (n < 0) break
                        read += n
                    } catch (_: java.net.SocketTimeoutException) {
                        // Budget reached.
                        break
                    }
                }
                val deadlineMs2 = (System.nanoTime() - start) / 1_000_000.0
                // 2 MiB read in 4000 ms gives 2048 KB / 4 s = 512 KB/s.
                return if (requireOffTunnel) speedKbps(read, deadlineMs2, sock)
                    else if (read > 0 && deadlineMs2 > 0) read / 1024.0 / (deadlineMs2 / 1000.0) else null
            }
            var read = 0
            while (read < maxBytes) {
                val n = input.read(buf, 0, minOf(buf.size, maxBytes - read))
                if (n < 0) break
                read += n
            }
            val elapsedMs = (System.nanoTime() - start) / 1_000_000.0
            // A read that ended before maxBytes is not a measurement.
            if (read < maxBytes) return null
            return if (requireOffTunnel) speedKbps(read, elapsedMs, sock)
                else if (read > 0 && elapsedMs > 0) read / 1024.0 / (elapsedMs / 1000.0) else null
        } catch (e: Throwable) {
            android.util.Log.d("DirectMeasure", "direct: no answer (${e.javaClass.simpleName})")
            return null
        } finally {
            // This close runs on every return path, including the early ones.
            try { socket?.close() } catch (_: Throwable) {}
        }
    }

    fun speedKbps(bytes: Int, elapsedMs: Double, sock: String?): Double? {
        if (isTunnelHost(sock) || bytes <= 0 || elapsedMs <= 0) return null
        return (bytes / 1024.0) / (elapsedMs / 1000.0)
    }
}

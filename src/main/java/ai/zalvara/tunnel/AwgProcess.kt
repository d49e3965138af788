package ai.zalvara.tunnel

import android.content.Context
import android.util.Log
import java.io.BufferedReader
import java.io.File
import java.io.IOException
import java.io.InputStreamReader

/**
 * The native `awg` forwarder, run as a child process.
 *
 * This class writes its config, runs it, and talks to it over the `status` and `pid` files
 * named in that config.
 */
class AwgProcess private constructor(
    private val process: Process,
    private val statusFile: File,
    private val pidFile: File,
) {

    /** The two numbers awg writes to its status file: handshake age in seconds and received bytes. */
    data class Status(val handshakeAgeSeconds: Long, val rxBytes: Long)

    /** Null while there is no status file, or when it cannot be read or parsed. */
    fun status(): Status? = runCatching {
        /**
         * The file holds "age rx", e.g. "12 34567" gives 12 seconds and 34567 bytes. Extra fields
         * are ignored, and a non-numeric field throws inside runCatching, so the result is null.
         */
        val raw = statusFile.takeIf { it.exists() }?.readText()?.trim() ?: return null
        val fields = raw.split(" ")
        if (fields.size < 2) null else Status(fields[0].toLong(), fields[1].toLong())
    }.getOrNull()

    fun isAlive() = process.isAlive

    /** Ask the running awg child to rebind by sending it SIGHUP, using the pid it wrote. */
    fun rebind() {
        if (!process.isAlive) return
        val pid = childPid()
        // childPid returns 0 when the pid file is missing or unparsable. Under POSIX kill
        // semantics, pid 0 would signal the whole process group rather than the child.
        if (pid <= 0) {
            Log.w(TAG, "no pid for the awg child; cannot ask it to rebind")
            return
        }
        runCatching {
            // android.os.Process, not java.lang.Process.
            android.os.Process.sendSignal(pid, SIGHUP)
            Log.i(TAG, "asked the awg child to rebind")
        }.onFailure { Log.w(TAG, "awg rebind signal failed", it) }
    }

    private fun childPid(): Int =
        runCatching { pidFile.readText().trim().toInt() }.getOrDefault(0)

    /** Destroy the child and remove its status and pid files; each step ignores failure. */
    fun stop() {
        // The child is destroyed first, so it is no longer writing the status and pid files when
        // they are deleted.
        runCatching { process.destroy() }
        runCatching { statusFile.delete() }
        runCatching { pidFile.delete() }
    }

    companion object {
        private const val TAG = "AwgProcess"

        private const val SIGHUP = 1

        /** Every key written by [configText], in the order it writes them. */
        val CONFIG_KEYS = listOf(
            "self", "priv", "pub", "endpoint", "mtu", "socks", "status", "pid", "junk",
        )

        /**
         * Format the `key=value` lines of the awg config. Newlines inside [junkParams] are
         * joined with `;` so the junk settings stay on one line.
         */
        fun configText(
            self: String,
            privKey: String,
            serverPub: String,
            endpoint: String,
            mtu: Int,
            socksPort: Int,
            statusPath: String,
            pidPath: String,
            junkParams: String,
        ): String =
            buildString {
                appendLine("self=$self")
                appendLine("priv=$privKey")
                appendLine("pub=$serverPub")
                appendLine("endpoint=$endpoint")
                appendLine("mtu=$mtu")
                appendLine("socks=$socksPort")
                appendLine("status=$statusPath")
                appendLine("pid=$pidPath")
                // Each key must stay on one line. For example, junk "a=1\nb=2" is written as
                // "junk=a=1;b=2".
                appendLine("junk=${junkParams.trim().replace("\n", ";")}")
            }

        /** The awg binary ships as libawg.so in the native library dir. */
        fun binary(context: Context): String =
            File(context.applicationInfo.nativeLibraryDir, "libawg.so").absolutePath

        fun start(
            context: Context,
            self: String,
            privKey: String,
            serverPub: String,
            endpoint: String,
            mtu: Int,
            socksPort: Int,
            junkParams: String,
        ): AwgProcess {
            val dir = File(context.filesDir, "awg").apply { mkdirs() }
            // Leftover status and pid files from an earlier run are removed before starting.
            val statusFile = File(dir, "status").apply { delete() }
            // Deleting these means status() and childPid() see nothing until the new child writes
            // them, not stale values.
            val pidFile = File(dir, "pid").apply { delete() }
            val config = File(dir, "config")
            config.writeText(
                configText(
                    self, privKey, serverPub, endpoint,
                    mtu, socksPort,
                    statusPath = statusFile.absolutePath, pidPath = pidFile.absolutePath,
                    junkParams = junkParams,
                ),
            )
            // Owner-only read, since the config carries the private key.
            config.setReadable(true, true)

            // Merging stderr into stdout lets one drain thread read everything. An undrained pipe
            // could fill up and block the child.
            val process = ProcessBuilder(
                binary(context), "run", config.absolutePath,
            ).redirectErrorStream(true).start()

            // The child's combined output is drained line by line to logcat on a daemon thread.
            Thread {
                try {
                    process.inputStream.bufferedReader().forEachLine { Log.i(TAG, "awg: $it") }
                } catch (e: IOException) {
                    Log.i(TAG, "awg: log drain ended (${e.javaClass.simpleName})")
                } catch (t: Throwable) {
                    Log.w(TAG, "awg: log drain failed", t)
                }
            }.apply { isDaemon = true }.start()

            return AwgProcess(process, statusFile, pidFile)
        }
    }
}

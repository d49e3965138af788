package ai.zalvara.tunnel

import android.content.Context
import android.util.Log
import java.io.File
import org.json.JSONObject

/**
 * DEBUG: lets a JSON file in the app's private files dir point the awg tunnel at another server.
 */
internal object AwgDebug {

    private const val FILE = "awg-debug.json"

    /**
     * A debug assignment, or null when no debug file exists or it cannot be read.
     *
     * Keeps the rest of the assignment and overrides only the host (optional), the protocol and
     * the awg port, server key and address.
     */
    fun override(context: Context, assigned: Params.Endpoint): Params.Endpoint? {
        // The file sits in the app's private files dir, where no other app can write it, and the
        // tunnel falls back to the assignment when the file is absent.
        val file = File(context.filesDir, FILE)
        if (!file.exists()) return null
        return try {
            val json = JSONObject(file.readText())
            // awgPort, awgServerPub and awgAddress are required: getInt/getString throw when one
            // is missing, the catch below returns null, and no field is overridden.
            val debug =
                assigned.copy(
                    host = json.optString("host", assigned.host),
                    transport = "awg",
                    awgPort = json.getInt("awgPort"),
                    awgServerPub = json.getString("awgServerPub"),
                    awgAddress = json.getString("awgAddress"),
                )
            Log.w(
                TAG,
                "DEBUG awg override active -> ${debug.host}:${debug.awgPort} as ${debug.awgAddress}",
            )
            debug
        } catch (t: Throwable) {
            Log.w(TAG, "awg-debug.json present but unreadable; ignoring", t)
            null
        }
    }

    /**
     * The private key from the debug file, or null when there is no file, it cannot be read, or
     * the key is blank.
     */
    fun privateKeyOrNull(context: Context): String? {
        val file = File(context.filesDir, FILE)
        if (!file.exists()) return null
        return try {
            // optString yields an empty string for a missing key, so a missing or blank key
            // becomes null.
            JSONObject(file.readText()).optString("awgPriv").ifBlank { null }
        } catch (t: Throwable) {
            null
        }
    }

    private const val TAG = "AwgDebug"
}

package ai.zalvara.tunnel

import android.content.Context
import org.json.JSONObject

/**
 * Work handed over as a function, chosen by [kind]. Kind 1 ([arg]: the control plane's verify key)
 * builds the bootstrap client a [ControlPlaneClient] falls back on when none of its hosts answers:
 * one over the doors of the `/v1/doors` share stored at activation, or null when there is none.
 */
class ActionTask(private val kind: Int, private val context: Context, private val arg: Any?) : () -> Any? {
    override fun invoke(): Any? = when (kind) {
        1 -> bootstrapClient(arg as ByteArray)
        else -> throw IllegalStateException("ActionTask: no kind $kind")
    }

    private fun bootstrapClient(pin: ByteArray): ControlPlaneClient? {
        val share = context.getSharedPreferences("bootstrap", Context.MODE_PRIVATE).getString("share", null)
            ?: return null
        // The share is kept as signed, so it is checked against the pin before any door is used.
        val doors = JSONObject(SignedEnvelope.openEnvelope(Base64Utils.presentCodec.decode(share), pin))
            .optJSONArray("doors") ?: return null
        val origins = ArrayList<String>()
        for (i in 0 until doors.length()) {
            val addresses = doors.optJSONObject(i)?.optJSONArray("addresses") ?: continue
            for (j in 0 until addresses.length()) origins.add("https://" + addresses.getString(j))
        }
        if (origins.isEmpty()) return null
        // The doors are tried in order, without a race and without a fallback of their own.
        return ControlPlaneClient(origins.first(), pin, null, origins, null, null, 52)
    }
}

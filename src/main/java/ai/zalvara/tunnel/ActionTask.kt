package ai.zalvara.tunnel

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * Work handed over as a function, chosen by [kind]. Kind 1 ([arg]: the control plane's verify key)
 * builds the bootstrap client a [ControlPlaneClient] falls back on when none of its hosts answers:
 * one over the doors of a pasted transfer code and of the `/v1/doors` share stored at activation,
 * or null when there are none.
 */
class ActionTask(private val kind: Int, private val context: Context, private val arg: Any?) : () -> Any? {
    override fun invoke(): Any? = when (kind) {
        1 -> bootstrapClient(arg as ByteArray)
        else -> throw IllegalStateException("ActionTask: no kind $kind")
    }

    private fun bootstrapClient(pin: ByteArray): ControlPlaneClient? {
        // The doors of a pasted transfer code come first, then those of the share.
        val origins = ArrayList<String>()
        for (door in Bootstrap.loadDoors(context)) for (address in door.addresses) origins.add("https://$address")
        val share = context.getSharedPreferences("bootstrap", Context.MODE_PRIVATE).getString("share", null)
        // The share is kept as signed, so it is checked against the pin before any door is used.
        val doors = share?.let { JSONObject(SignedEnvelope.openEnvelope(Base64Utils.presentCodec.decode(it), pin)) }
            ?.optJSONArray("doors") ?: JSONArray()
        for (i in 0 until doors.length()) {
            val addresses = doors.optJSONObject(i)?.optJSONArray("addresses") ?: continue
            for (j in 0 until addresses.length()) origins.add("https://" + addresses.getString(j))
        }
        if (origins.isEmpty()) return null
        // The doors are tried in order, without a race and without a fallback of their own.
        return ControlPlaneClient(origins.first(), pin, null, origins, null, null, 52)
    }
}

package ai.zalvara.tunnel

import android.content.Context
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import org.json.JSONObject

/** Small helpers of LaunchRegistry.kt: widget refresh, vantage read, SSH key blob, Wi-Fi facts. */
object TunnelHelpers {

    /** Asks the home-screen widgets, if any, to redraw. */
    @JvmStatic
    fun refreshStatus(context: Context) = TunnelWidgetProvider.refresh(context)

    @JvmStatic
    fun vantage(context: Context): VantageCheck = VantageSignal.current(context)

    /** The SSH wire form of an ed25519 public key: string "ssh-ed25519", then string key. */
    @JvmStatic
    fun sshKeyBlob(publicKey: ByteArray): ByteArray {
        val out = ByteArrayOutputStream()
        DataOutputStream(out).use { data ->
            val type = "ssh-ed25519".toByteArray(Charsets.US_ASCII)
            data.writeInt(type.size)
            data.write(type)
            data.writeInt(publicKey.size)
            data.write(publicKey)
        }
        return out.toByteArray()
    }

    /** The stored Wi-Fi facts (JSON with NetworkFacts' field names), or null when none or unreadable. */
    @JvmStatic
    fun parseFacts(json: String?): NetworkFacts? {
        if (json.isNullOrBlank()) return null
        return runCatching {
            val o = JSONObject(json)
            NetworkFacts(
                o.optString("band").takeIf { it.isNotEmpty() },
                if (o.has("rssi")) o.getInt("rssi") else null,
                if (o.has("linkMbps")) o.getInt("linkMbps") else null,
                if (o.has("partial")) o.getBoolean("partial") else null,
                if (o.has("lossPct")) o.getInt("lossPct") else null,
                if (o.has("rttMs")) o.getDouble("rttMs") else null,
                o.optLong("atMs", 0L),
            )
        }.getOrNull()
    }

    /** Adds the known [facts] to [event]; empty or missing facts add nothing. */
    @JvmStatic
    fun mergeFacts(event: JSONObject, facts: NetworkFacts?) {
        if (facts == null || facts.isEmpty()) return
        facts.band?.let { event.put("wifiBand", it) }
        facts.rssi?.let { event.put("wifiRssi", it) }
        facts.linkMbps?.let { event.put("wifiLinkMbps", it) }
        facts.partial?.let { event.put("wifiPartial", it) }
        facts.lossPct?.let { event.put("wifiLossPct", it) }
        facts.rttMs?.let { event.put("wifiRttMs", it) }
        event.put("wifiFactsAt", facts.atMs)
    }
}

package ai.zalvara.tunnel

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import android.content.SharedPreferences
import android.net.Network
import android.provider.Settings

/** Network and crypto helpers shared by the profile builder, the probes and the requests. */
object NetUtils {

    /** The overflow menu's widget item: the widget help (HelpOverlayView), the widget off and, blinking over it, on. */
    @JvmStatic
    fun openFeedback(activity: MainActivity) {
        android.app.AlertDialog.Builder(activity).setTitle(ai.zalvara.vseti.R.string.widget_info)
            .setView(HelpOverlayView(activity))
            .setPositiveButton(ai.zalvara.vseti.R.string.close, null).show()
    }

    /** Optional facts the control-plane requests carry as headers when known: how the app was installed,
     *  the Private DNS mode and the battery-optimisation state. */
    @JvmField @Volatile var installSource: String? = null
    @JvmField @Volatile var privateDns: String? = null
    @JvmField @Volatile var batteryOpt: String? = null

    /** A [size]-pixel square QR code of [text], black on white. */
    @JvmStatic
    fun qrBitmap(size: Int, text: String): Bitmap {
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size)
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        for (x in 0 until size) for (y in 0 until size) {
            bitmap.setPixel(x, y, if (matrix.get(x, y)) Color.BLACK else Color.WHITE)
        }
        return bitmap
    }

    /**
     * The hysteria2 bandwidth hint without a measured rate: the policy defaults of the measured
     * case (down 40, up 40 x 0.25 capped at 5).
     */
    @JvmField
    val defaultBandwidth = Rate(5, 40)

    /** Shows [status] under the form in [layout] (added once, [density]-scaled top padding). */
    @JvmStatic
    fun showStatusLine(activity: MainActivity, layout: android.widget.LinearLayout, status: android.widget.TextView, density: Float) {
        if (status.parent == null) {
            status.setPadding(0, (8 * density).toInt(), 0, 0)
            layout.addView(status)
        }
        status.visibility = android.view.View.VISIBLE
    }

    /** [host] as a one-item list when it is an IPv4 literal, else empty; nothing is resolved. */
    @JvmStatic
    fun ipv4Addresses(host: String): List<String> = if (ipv4(host) != null) listOf(host) else emptyList()

    /** Whether the IPv4 [ip] lies in any IPv4 range of [cidrs]; other entries are skipped. */
    @JvmStatic
    fun cidrContainsIp(cidrs: List<String>, ip: String): Boolean {
        val address = ipv4(ip) ?: return false
        return cidrs.any { cidr ->
            val base = ipv4(cidr.substringBefore("/")) ?: return@any false
            val bits = cidr.substringAfter("/", "32").toIntOrNull()?.takeIf { it in 0..32 } ?: return@any false
            val mask = if (bits == 0) 0L else (0xFFFFFFFFL shl (32 - bits)) and 0xFFFFFFFFL
            (address and mask) == (base and mask)
        }
    }

    private fun ipv4(text: String): Long? {
        val parts = text.split(".")
        if (parts.size != 4) return null
        var value = 0L
        for (part in parts) {
            val octet = part.takeIf { it.isNotEmpty() && it.all(Char::isDigit) }?.toIntOrNull()?.takeIf { it in 0..255 } ?: return null
            value = (value shl 8) or octet.toLong()
        }
        return value
    }

    @JvmStatic
    fun looksLikeUrl(text: String): Boolean = text.contains("://")

    @JvmStatic
    fun isAllowedUrl(url: String): Boolean = Params.isAllowedApkUrl(url)

    @JvmStatic
    fun sign(seed: ByteArray, message: ByteArray): ByteArray = Ed25519.sign(seed, message)

    @JvmStatic
    fun findActiveNetwork(context: Context): Network? = AppUtils.physicalNetwork(context)

    /** The system Private DNS mode ("off", "opportunistic", or "strict" for a named host), or null when unset. */
    @JvmStatic
    fun privateDnsMode(context: Context): String? =
        Settings.Global.getString(context.contentResolver, "private_dns_mode")?.let { if (it == "hostname") "strict" else it }

    /** The overflow menu's privacy item: the privacy page. */
    @JvmStatic
    fun openPrivacy(activity: MainActivity) = AppUtils.openPrivacyPage(activity)

    /** The prefs AwgKey keeps the install's AmneziaWG key pair in. */
    @JvmStatic
    fun awgIdentityPrefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences("awg-identity", Context.MODE_PRIVATE)
    /** The support answer {"messages":[{seq, from:"user"|"operator", text, urgent}]}; "user" lines are the device's own. */
    @JvmStatic
    fun unwrapSupportMessages(raw: String): List<SupportMessage> {
        val arr = org.json.JSONObject(raw).optJSONArray("messages") ?: return emptyList()
        return (0 until arr.length()).map { arr.getJSONObject(it) }.map {
            SupportMessage(it.optString("from") == "user", it.optString("text"), it.optLong("seq"), it.optBoolean("urgent", false))
        }
    }

    /** The broadcasts answer {"broadcasts":[{seq, text, urgent, untilBuild?, kind?}]}. */
    @JvmStatic
    fun unwrapMessages(raw: String): List<Broadcast> {
        val arr = org.json.JSONObject(raw).optJSONArray("broadcasts") ?: return emptyList()
        return (0 until arr.length()).map { arr.getJSONObject(it) }.map {
            Broadcast(it.optString("text"), it.optLong("seq"), it.optBoolean("urgent", false),
                if (it.isNull("untilBuild")) null else it.optLong("untilBuild"))
        }
    }
}

package ai.zalvara.tunnel

import ai.zalvara.vseti.R
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.graphics.Color
import android.graphics.Typeface
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.telephony.TelephonyManager
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import java.io.IOException
import kotlinx.coroutines.launch
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

/** App-wide helpers: network keys, payload parsing, error text and the account dialog rows. */
object AppUtils {

    /** The non-VPN network underneath the tunnel, or null when there is none. */
    @JvmStatic
    fun physicalNetwork(context: Context): Network? =
        context.getSystemService(ConnectivityManager::class.java)?.let { bestOtherNetwork(it, null) }

    /** The network a request is bound to when it must not go through the tunnel. */
    @JvmStatic
    fun activeNetwork(context: Context): Network? = physicalNetwork(context)

    /** Whether the active network (the tunnel counts) offers internet. */
    @JvmStatic
    fun isOnline(context: Context): Boolean {
        val cm = context.getSystemService(ConnectivityManager::class.java) ?: return false
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    /**
     * The key of the physical network the per-network memories are kept under: "w:" for Wi-Fi
     * (a hash of the SSID), "c:" for cellular (the operator code), "e:" for ethernet; the id part
     * is "none" when it cannot be read. Null without a physical network.
     */
    @JvmStatic
    fun networkKey(context: Context): String? {
        val cm = context.getSystemService(ConnectivityManager::class.java) ?: return null
        val network = bestOtherNetwork(cm, null) ?: return null
        val caps = cm.getNetworkCapabilities(network) ?: return null
        return when {
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> {
                val info = (caps.transportInfo as? WifiInfo)
                    ?: runCatching { context.applicationContext.getSystemService(WifiManager::class.java)?.connectionInfo }.getOrNull()
                val ssid = info?.ssid?.trim('"')?.takeIf { it.isNotEmpty() && it != WifiManager.UNKNOWN_SSID }
                "w:" + (ssid?.let { hashId(it) } ?: "none")
            }
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> {
                val operator = runCatching { context.getSystemService(TelephonyManager::class.java)?.networkOperator }.getOrNull()
                "c:" + (operator?.takeIf { it.isNotEmpty() } ?: "none")
            }
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "e:none"
            else -> null
        }
    }

    private fun hashId(text: String): String =
        MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).take(8).joinToString("") { "%02x".format(it) }

    /** The ed25519 public key of [seed]. */
    @JvmStatic
    fun ed25519PublicKey(seed: ByteArray): ByteArray = Ed25519.publicKey(seed)

    @JvmStatic
    fun parseConfig(raw: String, now: Long): Params = Params.parse(raw, now)

    @JvmStatic
    fun parseStoredParams(raw: String): Params = Params.fromJson(raw)

    @JvmStatic
    fun isAllowedUrl(url: String): Boolean = Params.isAllowedApkUrl(url)

    /**
     * One catalogue page in the shape ServiceCatalogue.toJson writes, plus the "next" cursor.
     * An empty page is not refused here; the callers decide.
     */
    @JvmStatic
    fun parseCatalogue(raw: String): ServiceCatalogue {
        val root = JSONObject(raw)
        val arr = root.optJSONArray("services") ?: throw IllegalArgumentException("catalogue: no services")
        val services = ArrayList<ServiceInfo>()
        for (i in 0 until arr.length()) {
            val s = arr.getJSONObject(i)
            services.add(
                ServiceInfo(
                    s.getString("slug"),
                    s.optString("name"),
                    strings(s.optJSONArray("domains")),
                    strings(s.optJSONArray("cidrs")),
                    s.optBoolean("on", true),
                    s.optBoolean("hidden", false),
                )
            )
        }
        return ServiceCatalogue(root.optString("version", ""), services, root.optString("next").takeIf { it.isNotEmpty() })
    }

    private fun strings(a: JSONArray?): List<String> =
        if (a == null) emptyList() else (0 until a.length()).map { a.getString(it) }

    /** The /v1/account answer. */
    @JvmStatic
    fun parseAccount(raw: String): Account {
        val o = JSONObject(raw)
        return Account(
            o.optLong("plusUntil", 0L),
            o.optString("referralCode").takeIf { it.isNotEmpty() },
            o.optInt("devices", 0),
            o.optInt("deviceSlots", 0),
            o.optLong("trialUntil", 0L),
            o.optInt("phones", 0),
            o.optInt("phoneSlots", 0),
            o.optInt("desktops", 0),
            o.optInt("desktopSlots", 0),
        )
    }

    /** Text for a failed request: the control plane's own message, else a generic line. */
    @JvmStatic
    fun errorText(context: Context, error: Throwable?): String = when (error) {
        is CodedException -> error.message?.takeIf { it.isNotBlank() } ?: error.code
        is IOException -> context.getString(R.string.setup_failed)
        else -> context.getString(R.string.failed_detail)
    }

    @JvmStatic
    fun errorMessage(context: Context, error: Throwable?): String = errorText(context, error)

    @JvmStatic
    fun logError(context: Context, tag: String, error: Throwable?) {
        Log.w(context.javaClass.simpleName, "$tag failed", error)
    }

    /** Asks before redeeming [code] on the account of [accountId] (the install token); OK redeems it. */
    @JvmStatic
    fun confirmRedeem(activity: MainActivity, accountId: String, code: String) {
        if (!activity.isActive()) return
        AlertDialog.Builder(activity).setTitle(R.string.redeem_enter).setMessage(code)
            .setPositiveButton(android.R.string.ok) { _, _ -> applyDialogInput(activity, accountId, code) }
            .setNegativeButton(R.string.close, null).show()
    }

    /** Asks before linking the TV that shows [code] (the pair-tv link) to the account of [token]; OK links it. */
    @JvmStatic
    fun confirmPairTv(activity: MainActivity, token: String, code: String) {
        if (!activity.isActive()) return
        AlertDialog.Builder(activity).setTitle(R.string.pair_tv_enter).setMessage(code)
            .setPositiveButton(android.R.string.ok) { _, _ -> activity.scope.launch { activity.pairTvSubmit(token, code, activity.showCheckingDialog()) } }
            .setNegativeButton(R.string.close, null).show()
    }

    /** Redeems [code] typed into the account dialog on the account of [token]; a blank code does nothing. */
    @JvmStatic
    fun applyDialogInput(activity: MainActivity, token: String, code: String) {
        if (code.isEmpty()) return
        val checking = activity.showCheckingDialog()
        activity.scope.launch { activity.redeemPairSubmit(token, code, checking) }
    }

    /** The account dialog's invite-link row: copies the invite link of the current params. */
    @JvmStatic
    fun showHelp(activity: MainActivity) {
        val link = (activity.profile ?: AccountStore.loadParams(activity))?.inviteUrl ?: return
        activity.copyToClipboard(R.string.invite_link_header, link)
        activity.showMessageRes(R.string.copied)
    }

    /** The account dialog's share row: offers the invite link to the share sheet. */
    @JvmStatic
    fun showTips(activity: MainActivity) {
        val link = (activity.profile ?: AccountStore.loadParams(activity))?.inviteUrl ?: return
        val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, link)
        activity.startActivity(Intent.createChooser(send, activity.getString(R.string.invite_share)))
    }

    @JvmStatic
    fun openUrl(activity: MainActivity, url: String, fallback: String?) {
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: Throwable) {
            if (fallback != null) activity.openLink(fallback) else Log.w("vseti", "no app for $url", e)
        }
    }

    @JvmStatic
    fun openSupportPage(activity: MainActivity) = openUrl(activity, activity.getString(R.string.support_url), null)

    @JvmStatic
    fun openPrivacyPage(activity: MainActivity) = openUrl(activity, activity.getString(R.string.privacy_url), null)

    /** The settings link: the system VPN settings (MainActivityAction 4). */
    @JvmStatic
    fun openSettingsPage(activity: MainActivity) {
        MainActivityAction(activity, 4).invoke()
    }

    /** Whether no store app can take the review: no app handles the store page. */
    @JvmStatic
    fun isReviewUnavailable(activity: MainActivity): Boolean =
        Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.packageName))
            .resolveActivity(activity.packageManager) == null

    /** The app's store page: the store app when there is one, else the web page. */
    @JvmStatic
    fun openStorePage(activity: MainActivity) = openUrl(
        activity, "market://details?id=" + activity.packageName,
        "https://play.google.com/store/apps/details?id=" + activity.packageName,
    )

    /** Whether the stored parameter set offers an update newer than this build. */
    @JvmStatic
    fun isUpdateAvailable(context: Context): Boolean =
        AccountStore.storedParams(context)?.updateAvailable(BuildConfig.VERSION_CODE) == true

    /** A tappable row of the account dialog: closes the dialog, then runs [action]. */
    fun actionRow(
        context: Context,
        dialog: () -> AlertDialog,
        labelRes: Int,
        destructive: Boolean = false,
        action: Function0<*>,
    ): View {
        val d = context.resources.displayMetrics.density
        return TextView(context).apply {
            setText(labelRes)
            textSize = 16f
            if (destructive) setTextColor(Color.rgb(0xD3, 0x2F, 0x2F))
            setPadding(0, (12 * d).toInt(), 0, (12 * d).toInt())
            isClickable = true
            setOnClickListener {
                runCatching { dialog().dismiss() }
                action.invoke()
            }
        }
    }

    /** Adds [rows] under an optional header; nothing is added when there are no rows. */
    fun addSection(root: LinearLayout, context: Context, titleRes: Int?, rows: List<View>) {
        if (rows.isEmpty()) return
        val d = context.resources.displayMetrics.density
        if (titleRes != null) {
            root.addView(TextView(context).apply {
                setText(titleRes)
                setTypeface(typeface, Typeface.BOLD)
                setPadding(0, (16 * d).toInt(), 0, (4 * d).toInt())
            })
        }
        rows.forEach { root.addView(it) }
    }
}

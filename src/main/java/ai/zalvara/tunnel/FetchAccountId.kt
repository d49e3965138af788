package ai.zalvara.tunnel

/**
 * Blocking read chosen by [kind]: 4 gives the current network key ("w:…" for Wi-Fi), any other
 * kind the install token the account calls are made with (null before activation). Run on IO.
 */
internal class FetchAccountId(
    private val activity: MainActivity,
    private val continuation: Any?,
    private val kind: Int,
) {
    fun invoke(): String? =
        if (kind == 4) AppUtils.networkKey(activity) ?: "" else AccountStore.loadInstallToken(activity)

    fun run(): String = invoke() ?: ""
}

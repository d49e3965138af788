package ai.zalvara.tunnel

import android.content.Context

/** The in-app update offer as the screens' update banner shows it. */
object UpdateChecker {

    /** Whether the parameters offer a build newer than this one. */
    @JvmStatic
    fun isUpdateAvailable(context: Context): Boolean = AppUtils.isUpdateAvailable(context)

    /**
     * Brings the banner's state in the "update" prefs up to date: once no newer build is offered,
     * a download state left from an earlier offer is dropped, so the banner hides.
     */
    @JvmStatic
    fun refresh(context: Context) {
        if (isUpdateAvailable(context)) return
        context.getSharedPreferences("update", Context.MODE_PRIVATE).edit()
            .remove("dl_state").remove("dl_bytes").remove("dl_total").remove("dl_last_url").apply()
    }
}

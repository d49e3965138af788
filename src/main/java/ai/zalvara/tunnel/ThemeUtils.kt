package ai.zalvara.tunnel

import android.content.Context
import android.content.Intent

/** Intents and screens shared by the phone and TV activities. */
object ThemeUtils {

    /** The service intent: a stop when [stop], else a restart in place; [reason] rides along. */
    @JvmStatic
    fun tunnelIntent(context: Context, stop: Boolean, reason: String): Intent =
        Intent(context, TunnelService::class.java)
            .setAction(if (stop) TunnelService.ACTION_STOP else TunnelService.ACTION_RESTART)
            .putExtra("reason", reason)
}

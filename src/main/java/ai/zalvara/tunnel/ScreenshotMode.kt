/*
 * Names the frozen screens used for listing imagery and builds the canned conversation for the
 * support one. Its language follows the first locale of the device configuration: Russian when
 * that language code is "ru", English otherwise.
 */
package ai.zalvara.tunnel

import android.content.Context
import android.content.Intent
import org.json.JSONArray
import org.json.JSONObject

/** A frozen screen for the listing imagery. */
enum class ScreenshotMode {
    MAIN, WIDGET, SUPPORT;

    companion object {
        const val EXTRA = "vseti_screenshot"

        fun of(intent: Intent?): ScreenshotMode? = null

        /**
         * A plausible conversation for the support screenshot, in the device's language
         * (Russian or English).
         */
        fun supportThreadJson(context: Context): String {
            // Only the first, preferred locale counts, so a device set to German gets the English
            // text.
            val russian = context.resources.configuration.locales.get(0).language == "ru"
            val user = if (russian) {
                "Как добавить виджет на главный экран?"
            } else "How do I add the widget to my home screen?"
            val operator = if (russian) {
                "Нажмите и удерживайте пустое место на главном экране, выберите «Виджеты» и " +
                    "найдите «В сети». Плитка зелёная, пока приложение включено."
            } else "Touch and hold an empty spot on the home screen, tap Widgets, then find V Seti. " +
                "The tile is green while the app is on."
            // Produces one "messages" array, with the user question at seq 1 and the operator
            // reply at seq 2.
            return JSONObject().put(
                "messages",
                JSONArray()
                    .put(JSONObject().put("from", "user").put("text", user).put("seq", 1))
                    .put(JSONObject().put("from", "operator").put("text", operator).put("seq", 2)),
            ).toString()
        }
    }
}

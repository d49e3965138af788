/*
 * Reads the nested Intent under EXTRA_INTENT through the typed lookup added in API 33.
 */
package ai.zalvara.tunnel;

import android.content.Intent;

public abstract class IntentExtras {
    public static Object getIntentExtra(Intent intent) {
        return intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    }
}

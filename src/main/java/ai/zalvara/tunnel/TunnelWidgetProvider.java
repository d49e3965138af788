package ai.zalvara.tunnel;

import android.appwidget.AppWidgetProvider;

/**
 * Home-screen widget provider.
 */
public abstract class TunnelWidgetProvider extends AppWidgetProvider {
    /**
     * A constant set to zero once, when the class loads.
     */
    public static final int NO_VALUE;

    static {
        NO_VALUE = 0;
    }
}

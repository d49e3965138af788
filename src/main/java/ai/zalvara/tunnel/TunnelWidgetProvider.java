/*
 * Shows the tunnel state on home-screen widgets and routes a widget tap through the same start,
 * stop or open-the-app decision as the Quick-Settings tile. refresh draws every placed widget and
 * points its tap back here; onReceive hands that tap to TunnelTileService.toggle.
 */
package ai.zalvara.tunnel;

import ai.zalvara.vseti.R;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

/**
 * Home-screen widget provider.
 */
public class TunnelWidgetProvider extends AppWidgetProvider {
    public static final int NO_VALUE;

    /** The widget's own tap, delivered back to this provider. */
    static final String ACTION_TOGGLE = "ai.zalvara.tunnel.WIDGET_TOGGLE";

    static {
        NO_VALUE = 0;
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] appWidgetIds) {
        refresh(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ACTION_TOGGLE.equals(intent.getAction())) {
            Intent consent = TunnelTileService.toggle(context);
            // A non-null result means nothing started, because the set has no days or the VPN
            // consent is missing, so MainActivity opens instead.
            if (consent != null) context.startActivity(consent);
            return;
        }
        // Every other broadcast, including the update requests that reach onUpdate, goes to the
        // base class.
        super.onReceive(context, intent);
    }

    /** Redraws every placed widget with the state every surface shows. */
    public static void refresh(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        int[] ids = manager.getAppWidgetIds(new ComponentName(context, TunnelWidgetProvider.class));
        // With no widgets placed, nothing is drawn and no state is looked up.
        if (ids.length == 0) return;
        TunnelState state = Status.INSTANCE.surfaceState(context);
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.tunnel_widget);
        // States with a tap prompt show their button label, the rest their plain label.
        views.setTextViewText(R.id.widget_state, context.getString(state.getShowsTapPrompt() ? state.getButtonLabel() : state.getLabel()));
        views.setInt(R.id.widget_state, "setBackgroundColor", state.getColour());
        // An explicit target with request code 0 means all widgets share one PendingIntent whose
        // broadcast returns here as ACTION_TOGGLE.
        Intent tap = new Intent(context, TunnelWidgetProvider.class).setAction(ACTION_TOGGLE);
        views.setOnClickPendingIntent(R.id.widget_state,
                PendingIntent.getBroadcast(context, 0, tap, PendingIntent.FLAG_IMMUTABLE));
        manager.updateAppWidget(ids, views);
    }
}

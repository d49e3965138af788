package ai.zalvara.tunnel;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

/**
 * Quick-Settings tile.
 */
public class TunnelTileService extends TileService {

    @Override
    public void onStartListening() {
        super.onStartListening();
        Tile tile = getQsTile();
        if (tile == null) return;
        TunnelState state = Status.INSTANCE.surfaceState(this);
        tile.setState(state == TunnelState.OFF ? Tile.STATE_INACTIVE : Tile.STATE_ACTIVE);
        tile.setLabel(getString(state.getLabel()));
        tile.updateTile();
    }

    @Override
    public void onClick() {
        super.onClick();
        Intent consent = toggle(this);
        if (consent != null) {
            PendingIntent open = PendingIntent.getActivity(this, 0, consent, PendingIntent.FLAG_IMMUTABLE);
            if (android.os.Build.VERSION.SDK_INT >= 34) startActivityAndCollapse(open);
            else startActivityAndCollapse(consent);
        }
    }

    /**
     * What a tap on the tile or the widget does: STOP while running, START when the stored set has
     * days and the VPN consent is held. Otherwise nothing starts, and the intent returned opens
     * MainActivity, whose button asks for the consent and whose days prompt shows on return.
     */
    static Intent toggle(Context context) {
        if (Status.INSTANCE.isRunning(context)) {
            context.startForegroundService(new Intent(context, TunnelService.class).setAction(TunnelService.ACTION_STOP));
            return null;
        }
        Params params = AccountStore.loadParams(context);
        if (params == null || !params.hasDays(System.currentTimeMillis() / 1000) || VpnService.prepare(context) != null) {
            return new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startForegroundService(new Intent(context, TunnelService.class).setAction(TunnelService.ACTION_START));
        return null;
    }
}

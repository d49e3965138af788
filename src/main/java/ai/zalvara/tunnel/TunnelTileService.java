package ai.zalvara.tunnel;

import android.service.quicksettings.TileService;

/**
 * Quick-Settings tile.
 */
public abstract class TunnelTileService extends TileService {}

package ai.zalvara.tunnel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;

/**
 * Boot restore: after a reboot the tunnel comes back when the user last had it on and the VPN
 * consent is still held (Restore.shouldStart); the restore line records what was done.
 */
public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean intendedOn = Status.INSTANCE.intendedOn(context);
        boolean consent = VpnService.prepare(context) == null;
        boolean start = Restore.INSTANCE.shouldStart(intendedOn, consent);
        Status.INSTANCE.publishRestore(context, "boot: intent " + (intendedOn ? "on" : "off")
                + ", consent " + (consent ? "held" : "missing") + (start ? " \u2192 start" : " \u2192 stay off"));
        if (start) {
            context.startForegroundService(new Intent(context, TunnelService.class).setAction(TunnelService.ACTION_START));
        }
    }
}

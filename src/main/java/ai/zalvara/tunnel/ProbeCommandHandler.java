package ai.zalvara.tunnel;

import android.util.Log;

import io.nekohasekai.libbox.CommandServerHandler;
import io.nekohasekai.libbox.SystemProxyStatus;
import kotlin.jvm.internal.Intrinsics;

/**
 * Only debug messages do anything; they go to logcat tagged ProbeService. Reload, stop and proxy
 * changes are ignored, and the proxy is always reported unavailable and disabled.
 */
public final class ProbeCommandHandler implements CommandServerHandler {

    public void serviceReload() {
    }

    public void serviceStop() {
    }

    public void setSystemProxyEnabled(boolean isEnabled) {
    }

    public void writeDebugMessage(String message) {
        Intrinsics.checkNotNullParameter(message, "message");
        Log.d("ProbeService", "probe-log: " + message);
    }

    public SystemProxyStatus getSystemProxyStatus() {
        SystemProxyStatus status = new SystemProxyStatus();
        status.setAvailable(false);
        status.setEnabled(false);
        return status;
    }
}

/*
 * Acts as a zero-argument supplier bound to a TunnelService, returning one of three state values
 * by kind. Kind 0 judges the health of the tunnel process, kind 1 reads the "guided.cancel" flag
 * from the "tunnel" preferences (false by default), and other kinds return service.active. Health
 * is null when there is no process or its status cannot be read. It is false when the process has
 * exited or the handshake age is negative. It is true only for a handshake under 181 seconds old
 * with received bytes above zero.
 */
package ai.zalvara.tunnel;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.util.List;
import kotlin.io.FilesKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

public final class TunnelStateSupplier implements Function0 {
    public final int kind;
    public final TunnelService service;

    public TunnelStateSupplier(TunnelService service, int kind) {
        this.kind = kind;
        this.service = service;
    }

    @Override
    public final Object invoke() {
        switch (kind) {
            case 0:
                {
                    TunnelProcess tunnelProcess = this.service.process;
                    Boolean healthy = null;
                    if (tunnelProcess != null) {
                        try {
                            // exitValue throws IllegalThreadStateException while the process is
                            // still running, so a normal return means it has exited and health
                            // falls through to false.
                            tunnelProcess.process.exitValue();
                        } catch (IllegalThreadStateException stillRunning) {
                            // The process is alive; judge it by its status file.
                            File statusFile = tunnelProcess.statusFile;
                            boolean fresh = false;
                            LinkStatus linkStatus;
                            try {
                                if (statusFile.exists()) {
                                    // Expects at least two space-separated integers once trimmed;
                                    // a missing file, fewer parts or any read or parse error all
                                    // give no status.
                                    List parts = StringsKt.split(StringsKt.trim(FilesKt.readText(statusFile, Charsets.UTF_8)).toString(), new String[]{" "}, false, 0);
                                    if (parts.size() >= 2) {
                                        linkStatus = new LinkStatus(Long.parseLong((String) parts.get(0)),
                                                Long.parseLong((String) parts.get(1)));
                                    } else {
                                        linkStatus = null;
                                    }
                                } else {
                                    linkStatus = null;
                                }
                            } catch (Throwable error) {
                                linkStatus = null;
                            }
                            if (linkStatus == null) {
                                return healthy;
                            }
                            long age = linkStatus.handshakeAgeSeconds;
                            // Example: age 30 with rxBytes 500 gives true; age 200, or age 30 with
                            // 0 bytes, gives false; age -1 gives false.
                            return age < 0L ? Boolean.FALSE
                                    : Boolean.valueOf(0L <= age && age < 181L && linkStatus.rxBytes > 0L ? true : fresh);
                        }
                        healthy = Boolean.FALSE;
                    }
                    return healthy;
                }
            case 1:
                {
                    Context context = this.service;
                    Intrinsics.checkNotNullParameter(context, "context");
                    // Mode 0 is Context.MODE_PRIVATE, the same "tunnel" file that
                    // WifiAdviceRunnable writes advice state to.
                    SharedPreferences sharedPreferences = context.getSharedPreferences("tunnel", 0);
                    Intrinsics.checkNotNullExpressionValue(sharedPreferences, "getSharedPreferences(...)");
                    return sharedPreferences.getBoolean("guided.cancel", false);
                }
            default:
                return this.service.active;
        }
    }
}

/*
 * Holds a started Process together with its config and log files, plus a shared pattern for host
 * text with an optional port.
 */
package ai.zalvara.tunnel;

import java.io.File;

import kotlin.collections.CollectionsKt;
import kotlin.text.Regex;

public final class TunnelProcess {

    /**
     * Matches a host (bracketed IPv6, IPv4, bare IPv6 or a dotted name) with an optional port.
     */
    public static final Regex endpointPattern;

    public final Process process;
    public final File configFile;
    public final File logFile;

    static {
        CollectionsKt.listOf(new String[]{"self", "priv", "pub", "endpoint", "mtu", "socks", "status", "pid", "junk"});
        // The pattern has no anchors, so a search can match inside longer text: "[::1]:51820"
        // matches the bracketed host in group 1 and ":51820" in group 2.
        endpointPattern = new Regex("(\\[[0-9A-Fa-f:.]+\\]|[0-9]{1,3}(?:\\.[0-9]{1,3}){3}|(?:[0-9A-Fa-f]{0,4}:){3,7}[0-9A-Fa-f]{1,4}|[A-Za-z0-9][A-Za-z0-9-]*(?:\\.[A-Za-z0-9-]+)+)(:[0-9]+)?");
    }

    public TunnelProcess(Process process, File configFile, File logFile) {
        this.process = process;
        this.configFile = configFile;
        this.logFile = logFile;
    }
}

package ai.zalvara.tunnel;

import java.io.File;

public final class TunnelProcess {

    /**
     * Matches a host (bracketed IPv6, IPv4, bare IPv6 or a dotted name) with an optional port.
     */
    public static final p2.m_2 endpointPattern;

    public final Process process;
    public final File configFile;
    public final File logFile;

    static {
        b2.l_2.T(new String[]{"self", "priv", "pub", "endpoint", "mtu", "socks", "status", "pid", "junk"});
        endpointPattern = new p2.m_2("(\\[[0-9A-Fa-f:.]+\\]|[0-9]{1,3}(?:\\.[0-9]{1,3}){3}|(?:[0-9A-Fa-f]{0,4}:){3,7}[0-9A-Fa-f]{1,4}|[A-Za-z0-9][A-Za-z0-9-]*(?:\\.[A-Za-z0-9-]+)+)(:[0-9]+)?");
    }

    public TunnelProcess(Process process, File configFile, File logFile) {
        this.process = process;
        this.configFile = configFile;
        this.logFile = logFile;
    }
}

// Stand-in for the sing-box libbox library (io.nekohasekai.libbox): the members the app calls, no traffic.
package io.nekohasekai.libbox;

public interface CommandServerHandler {
    void serviceStop() throws Exception;

    void serviceReload() throws Exception;

    SystemProxyStatus getSystemProxyStatus() throws Exception;

    void setSystemProxyEnabled(boolean enabled) throws Exception;

    void writeDebugMessage(String message);
}

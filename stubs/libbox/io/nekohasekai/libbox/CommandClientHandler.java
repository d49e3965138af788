// Stand-in for the sing-box libbox library (io.nekohasekai.libbox): the members the app calls, no traffic.
package io.nekohasekai.libbox;

public interface CommandClientHandler {
    void connected();

    void disconnected(String message);

    void writeStatus(StatusMessage message);
}

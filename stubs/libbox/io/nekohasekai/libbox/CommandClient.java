// Stand-in for the sing-box libbox library (io.nekohasekai.libbox): the members the app calls, no traffic.
package io.nekohasekai.libbox;

/** There is no status stream to read; connecting always succeeds. */
public class CommandClient {
    public void connect() throws Exception {
    }
}

// Stand-in for the sing-box libbox library (io.nekohasekai.libbox): the members the app calls, no traffic.
package io.nekohasekai.libbox;

/** The engine's traffic totals; the stand-in carries no traffic, so they are 0. */
public class StatusMessage {
    public long getUplinkTotal() {
        return 0;
    }

    public long getDownlinkTotal() {
        return 0;
    }
}

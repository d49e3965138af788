// Stand-in for the sing-box libbox library (io.nekohasekai.libbox): the members the app calls, no traffic.
package io.nekohasekai.libbox;

public interface InterfaceUpdateListener {
    void updateDefaultInterface(String name, int index, boolean isExpensive, boolean isConstrained);
}

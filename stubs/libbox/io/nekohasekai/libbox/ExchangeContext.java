// Stand-in for the sing-box libbox library (io.nekohasekai.libbox): the members the app calls, no traffic.
package io.nekohasekai.libbox;

/** The stand-in makes no DNS queries, so nothing reads these answers. */
public class ExchangeContext {
    public void errorCode(int code) {
    }

    public void rawSuccess(byte[] message) {
    }

    public void success(String newlineSeparatedAddresses) {
    }
}

// Stand-in for the sing-box libbox library (io.nekohasekai.libbox): the members the app calls, no traffic.
package io.nekohasekai.libbox;

import java.net.InetAddress;

/** An address prefix such as "172.19.0.1/30", parsed from the profile. */
public class RoutePrefix {
    final InetAddress address;
    final int prefix;

    RoutePrefix(String text) throws Exception {
        int slash = text.indexOf('/');
        String host = slash < 0 ? text : text.substring(0, slash);
        // Only literals: InetAddress.getByName would resolve a name.
        if (!host.matches("[0-9.]+|[0-9A-Fa-f:.]*:[0-9A-Fa-f:.]*")) {
            throw new Exception("invalid prefix: " + text);
        }
        address = InetAddress.getByName(host);
        int bits = address.getAddress().length * 8;
        prefix = slash < 0 ? bits : Integer.parseInt(text.substring(slash + 1));
        if (prefix < 0 || prefix > bits) {
            throw new Exception("invalid prefix: " + text);
        }
    }

    boolean isV4() {
        return address.getAddress().length == 4;
    }

    public String address() {
        return address.getHostAddress();
    }

    public int prefix() {
        return prefix;
    }

    public String string() {
        return address() + "/" + prefix;
    }
}

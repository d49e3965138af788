// Stand-in for the sing-box libbox library (io.nekohasekai.libbox): the members the app calls; traffic
// only through a socks inbound (SocksInbound).
package io.nekohasekai.libbox;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Checks the profile, opens the TUN through the platform from the profile's tun inbound, and
 * answers the app's calls. Only a socks inbound moves traffic (SocksInbound); the tun carries none.
 */
public class CommandServer {
    private final PlatformInterface platform;
    private SocksInbound socks;

    /** The server whose service is up, which a status client connects to; null when none is. */
    static volatile CommandServer running;

    CommandServer(PlatformInterface platform) {
        this.platform = platform;
    }

    /**
     * Empty in this stub; libbox's start opens the command server that status clients dial,
     * whereas here a client finds the server only through running, which startOrReloadService
     * sets.
     */
    public void start() throws Exception {
    }

    public void checkConfig(String config) throws Exception {
        // Checks only that inbounds and outbounds exist and each has a type, plus the tun fields;
        // libbox's check parses and builds the whole profile, so a profile this stub accepts may
        // still be rejected there.
        tunInbound(config);
    }

    public void startOrReloadService(String config, OverrideOptions options) throws Exception {
        JSONObject tun = tunInbound(config);
        if (tun != null) {
            platform.openTun(new Tun(tun));
        }
        if (socks != null) socks.close();
        socks = SocksInbound.start(new JSONObject(config));
        running = this;
    }

    public void closeService() throws Exception {
        if (socks != null) socks.close();
        if (running == this) running = null;
    }

    public void close() {
        if (running == this) running = null;
    }

    /**
     * Does nothing in this stub; libbox resets the running service's connections after a network
     * change.
     */
    public void resetNetwork() {
    }

    /**
     * The profile must be a JSON object with inbounds and outbounds. Returns the tun inbound, if
     * any, after checking its fields.
     */
    private static JSONObject tunInbound(String config) throws Exception {
        JSONObject root;
        try {
            root = new JSONObject(config);
        } catch (Exception e) {
            throw new Exception("decode config: " + e.getMessage());
        }
        JSONArray inbounds = root.optJSONArray("inbounds");
        JSONArray outbounds = root.optJSONArray("outbounds");
        if (inbounds == null || inbounds.length() == 0) {
            throw new Exception("config has no inbounds");
        }
        if (outbounds == null || outbounds.length() == 0) {
            throw new Exception("config has no outbounds");
        }
        for (int i = 0; i < outbounds.length(); i++) {
            if (outbounds.getJSONObject(i).optString("type").isEmpty()) {
                throw new Exception("outbounds[" + i + "]: missing type");
            }
        }
        JSONObject tun = null;
        for (int i = 0; i < inbounds.length(); i++) {
            String type = inbounds.getJSONObject(i).optString("type");
            if (type.isEmpty()) {
                throw new Exception("inbounds[" + i + "]: missing type");
            }
            if (type.equals("tun") && tun == null) {
                tun = inbounds.getJSONObject(i);
            }
        }
        if (tun != null) {
            new Tun(tun);
        }
        return tun;
    }

    /** TunOptions from the tun inbound's address, mtu, auto_route, route_address and exclude_package. */
    private static final class Tun implements TunOptions {
        final int mtu;
        final boolean autoRoute;
        final List<RoutePrefix> v4 = new ArrayList<>();
        final List<RoutePrefix> v6 = new ArrayList<>();
        final List<RoutePrefix> routes4 = new ArrayList<>();
        final List<RoutePrefix> routes6 = new ArrayList<>();
        final List<String> excluded = new ArrayList<>();

        Tun(JSONObject tun) throws Exception {
            mtu = tun.optInt("mtu", 9000);
            autoRoute = tun.optBoolean("auto_route", false);
            Object address = tun.opt("address");
            if (address == null) {
                address = new JSONArray().put("172.19.0.1/30").put("fdfe:dcba:9876::1/126");
            }
            split(address, v4, v6);
            Object routes = tun.opt("route_address");
            if (routes != null) {
                split(routes, routes4, routes6);
            }
            JSONArray packages = tun.optJSONArray("exclude_package");
            for (int i = 0; packages != null && i < packages.length(); i++) {
                excluded.add(packages.getString(i));
            }
        }

        /** A string or an array of strings, sorted into v4 and v6 prefixes. */
        private static void split(Object value, List<RoutePrefix> v4, List<RoutePrefix> v6) throws Exception {
            JSONArray items = value instanceof JSONArray ? (JSONArray) value : new JSONArray().put(value);
            for (int i = 0; i < items.length(); i++) {
                RoutePrefix p = new RoutePrefix(items.getString(i));
                (p.isV4() ? v4 : v6).add(p);
            }
        }

        public int getMTU() {
            return mtu;
        }

        public RoutePrefixIterator getInet4Address() {
            return prefixes(v4);
        }

        public RoutePrefixIterator getInet6Address() {
            return prefixes(v6);
        }

        public boolean getAutoRoute() {
            return autoRoute;
        }

        public RoutePrefixIterator getInet4RouteAddress() {
            return prefixes(routes4);
        }

        public RoutePrefixIterator getInet6RouteAddress() {
            return prefixes(routes6);
        }

        /** The address after the first v4 address, as sing-box gives it. */
        public StringBox getDNSServerAddress() throws Exception {
            if (v4.isEmpty() || v4.get(0).prefix == 32) {
                throw new Exception("need one more IPv4 address in first prefix for system stack");
            }
            byte[] b = v4.get(0).address.getAddress();
            for (int i = b.length - 1; i >= 0 && ++b[i] == 0; i--) {
            }
            return new StringBox(InetAddress.getByAddress(b).getHostAddress());
        }

        public StringIterator getExcludePackage() {
            Iterator<String> it = excluded.iterator();
            return new StringIterator() {
                public int len() {
                    return excluded.size();
                }

                public boolean hasNext() {
                    return it.hasNext();
                }

                public String next() {
                    return it.next();
                }
            };
        }

        private static RoutePrefixIterator prefixes(List<RoutePrefix> list) {
            Iterator<RoutePrefix> it = list.iterator();
            return new RoutePrefixIterator() {
                public boolean hasNext() {
                    return it.hasNext();
                }

                public RoutePrefix next() {
                    return it.next();
                }
            };
        }
    }
}

// Stand-in for the sing-box libbox library (io.nekohasekai.libbox): a profile's socks inbound.
package io.nekohasekai.libbox;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A SOCKS5 inbound (no authentication, CONNECT only) on the profile's listen address and port. Each
 * connection goes to the route's final outbound's server:server_port, the exit, which is told the
 * destination in one line "<host> <port>\n" (the control-plane stand-in's exits read it) and relays.
 * An exit that refuses the connection gives the SOCKS reply "connection refused". The outbound's
 * own protocol (ssh, tuic, ...) is not spoken.
 */
final class SocksInbound {
    private final ServerSocket listener;
    private final String exitHost;
    private final int exitPort;

    private SocksInbound(ServerSocket listener, String exitHost, int exitPort) {
        this.listener = listener;
        this.exitHost = exitHost;
        this.exitPort = exitPort;
    }

    /** The socks inbound of the profile, listening; null when the profile has none. */
    static SocksInbound start(JSONObject profile) throws Exception {
        JSONArray inbounds = profile.getJSONArray("inbounds");
        JSONObject socks = null;
        for (int i = 0; i < inbounds.length() && socks == null; i++) {
            if (inbounds.getJSONObject(i).optString("type").equals("socks")) socks = inbounds.getJSONObject(i);
        }
        if (socks == null) return null;
        JSONArray outbounds = profile.getJSONArray("outbounds");
        String fin = profile.optJSONObject("route") == null ? null : profile.getJSONObject("route").optString("final", null);
        JSONObject out = outbounds.getJSONObject(0);
        for (int i = 0; i < outbounds.length(); i++) {
            if (outbounds.getJSONObject(i).optString("tag").equals(fin)) out = outbounds.getJSONObject(i);
        }
        ServerSocket listener = new ServerSocket();
        listener.setReuseAddress(true);
        listener.bind(new InetSocketAddress(InetAddress.getByName(socks.optString("listen", "127.0.0.1")), socks.getInt("listen_port")));
        SocksInbound inbound = new SocksInbound(listener, out.getString("server"), out.getInt("server_port"));
        Thread accept = new Thread(inbound::acceptLoop, "libbox-socks-in");
        accept.setDaemon(true);
        accept.start();
        return inbound;
    }

    void close() {
        try {
            listener.close();
        } catch (IOException e) {
            // Already closed.
        }
    }

    private void acceptLoop() {
        while (!listener.isClosed()) {
            try {
                Socket client = listener.accept();
                spawn(() -> serve(client));
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket client) {
        try (Socket c = client) {
            InputStream in = c.getInputStream();
            OutputStream out = c.getOutputStream();
            // Greeting: version 5 and its methods; "no authentication" is chosen.
            if (in.read() != 5) return;
            int methods = in.read();
            for (int i = 0; i < methods; i++) in.read();
            out.write(new byte[]{5, 0});
            out.flush();
            byte[] head = readExactly(in, 4);
            if (head[1] != 1) {
                reply(out, 7);
                return;
            }
            String host;
            if (head[3] == 1) {
                host = InetAddress.getByAddress(readExactly(in, 4)).getHostAddress();
            } else if (head[3] == 4) {
                host = InetAddress.getByAddress(readExactly(in, 16)).getHostAddress();
            } else if (head[3] == 3) {
                host = new String(readExactly(in, in.read()), StandardCharsets.UTF_8);
            } else {
                reply(out, 8);
                return;
            }
            byte[] p = readExactly(in, 2);
            int port = ((p[0] & 0xFF) << 8) | (p[1] & 0xFF);
            try (Socket exit = new Socket()) {
                try {
                    exit.connect(new InetSocketAddress(exitHost, exitPort), 8000);
                } catch (IOException e) {
                    reply(out, 5);
                    return;
                }
                exit.getOutputStream().write((host + " " + port + "\n").getBytes(StandardCharsets.UTF_8));
                reply(out, 0);
                OutputStream toExit = exit.getOutputStream();
                spawn(() -> copy(in, toExit, exit));
                copy(exit.getInputStream(), out, c);
            }
        } catch (IOException e) {
            // The client sees the connection end.
        }
    }

    private static void reply(OutputStream out, int code) throws IOException {
        out.write(new byte[]{5, (byte) code, 0, 1, 0, 0, 0, 0, 0, 0});
        out.flush();
    }

    private static byte[] readExactly(InputStream in, int n) throws IOException {
        byte[] b = new byte[n];
        for (int off = 0; off < n; ) {
            int r = in.read(b, off, n - off);
            if (r < 0) throw new IOException("socks: short read");
            off += r;
        }
        return b;
    }

    private static void copy(InputStream from, OutputStream to, Socket sink) {
        byte[] buffer = new byte[65536];
        try {
            for (int n = from.read(buffer); n >= 0; n = from.read(buffer)) {
                to.write(buffer, 0, n);
                to.flush();
            }
        } catch (IOException e) {
            // Either side went away.
        }
        try {
            sink.shutdownOutput();
        } catch (IOException e) {
            // Already closed.
        }
    }

    private static void spawn(Runnable r) {
        Thread t = new Thread(r, "libbox-socks");
        t.setDaemon(true);
        t.start();
    }
}

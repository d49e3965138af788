// Stand-in for one exit server's tunnel end, for tests and the start example only. It listens on its
// own port on 127.0.0.1; the libbox stand-in's outbound connects here, names its destination in one
// line "<host> <port>\n", and the exit connects on and relays both ways. A test may slow the exit
// (downstream paced to so many KB/s) or refuse it (the port is closed until the refusal is lifted).
package stubs.controlplane;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;

final class ExitRelay {
    private final ExecutorService executor;
    final int port;
    private volatile ServerSocket listener;
    /** KB/s the downstream is paced to; 0 relays at full speed. */
    volatile int paceKBps;

    ExitRelay(ExecutorService executor) throws IOException {
        this.executor = executor;
        listener = bind(0);
        port = listener.getLocalPort();
        accept(listener);
    }

    /** Refused: the port is closed, so a connect is refused; lifted: it listens again on the same port. */
    synchronized void refuse(boolean refused) throws IOException {
        if (refused && listener != null) {
            listener.close();
            listener = null;
        } else if (!refused && listener == null) {
            listener = bind(port);
            accept(listener);
        }
    }

    boolean refused() {
        return listener == null;
    }

    private static ServerSocket bind(int port) throws IOException {
        ServerSocket socket = new ServerSocket();
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 16);
        return socket;
    }

    private void accept(ServerSocket server) {
        executor.execute(() -> {
            while (!server.isClosed()) {
                try {
                    Socket client = server.accept();
                    executor.execute(() -> relay(client));
                } catch (IOException e) {
                    return;
                }
            }
        });
    }

    private void relay(Socket client) {
        try (Socket c = client) {
            InputStream in = c.getInputStream();
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            for (int b = in.read(); b != '\n'; b = in.read()) {
                if (b < 0) return;
                line.write(b);
            }
            String[] dest = line.toString(StandardCharsets.UTF_8).trim().split(" ");
            try (Socket target = new Socket()) {
                target.connect(new InetSocketAddress(dest[0], Integer.parseInt(dest[1])), 8000);
                executor.execute(() -> copy(in, outputOf(target), 0, target));
                copy(target.getInputStream(), c.getOutputStream(), paceKBps, c);
            }
        } catch (IOException | RuntimeException e) {
            // The client sees the connection end.
        }
    }

    private static OutputStream outputOf(Socket socket) {
        try {
            return socket.getOutputStream();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Copies until either side ends, at most kbps KB/s when kbps is above 0; then shuts the sink's output. */
    private static void copy(InputStream from, OutputStream to, int kbps, Socket sink) {
        byte[] buffer = new byte[kbps > 0 ? 1024 : 65536];
        long start = System.nanoTime();
        long sent = 0;
        try {
            for (int n = from.read(buffer); n >= 0; n = from.read(buffer)) {
                to.write(buffer, 0, n);
                to.flush();
                sent += n;
                if (kbps > 0) {
                    long dueMs = sent * 1000 / (kbps * 1024L) - (System.nanoTime() - start) / 1_000_000;
                    if (dueMs > 0) Thread.sleep(dueMs);
                }
            }
        } catch (IOException | InterruptedException e) {
            // Either side went away.
        }
        try {
            sink.shutdownOutput();
        } catch (IOException e) {
            // Already closed.
        }
    }
}

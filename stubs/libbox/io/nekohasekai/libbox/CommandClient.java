// Stand-in for the sing-box libbox library (io.nekohasekai.libbox): the members the app calls, no traffic.
package io.nekohasekai.libbox;

/**
 * A status client: once connected to a running service it hands the handler a status message
 * every status interval, until the service stops or the client disconnects. The stand-in moves no
 * traffic, so the totals stay 0.
 */
public class CommandClient {
    private final CommandClientHandler handler;
    private final CommandClientOptions options;
    private volatile Thread reader;

    CommandClient(CommandClientHandler handler, CommandClientOptions options) {
        this.handler = handler;
        this.options = options;
    }

    public void connect() throws Exception {
        CommandServer server = CommandServer.running;
        if (server == null) throw new Exception("dial command server: no service is running");
        long intervalMs = Math.max(1, options.getStatusInterval() / 1_000_000L);
        Thread thread = new Thread(() -> {
            handler.connected();
            try {
                while (CommandServer.running == server && reader == Thread.currentThread()) {
                    handler.writeStatus(new StatusMessage());
                    Thread.sleep(intervalMs);
                }
                handler.disconnected(CommandServer.running == server ? null : "service stopped");
            } catch (InterruptedException e) {
                handler.disconnected(null);
            }
        }, "libbox-status");
        thread.setDaemon(true);
        reader = thread;
        thread.start();
    }

    public void disconnect() throws Exception {
        Thread thread = reader;
        reader = null;
        if (thread != null) thread.interrupt();
    }
}

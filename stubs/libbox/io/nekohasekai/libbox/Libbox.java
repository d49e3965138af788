// Stand-in for the sing-box libbox library (io.nekohasekai.libbox): the members the app calls, no traffic.
package io.nekohasekai.libbox;

public final class Libbox {
    /** The status command a status client asks for. */
    public static final int CommandStatus = 1;

    private Libbox() {
    }

    public static void setup(SetupOptions options) throws Exception {
    }

    /** The stand-in writes nothing to stderr worth keeping. */
    public static void redirectStderr(String path) throws Exception {
    }

    public static CommandServer newCommandServer(CommandServerHandler handler, PlatformInterface platform) throws Exception {
        return new CommandServer(platform);
    }

    public static CommandClient newCommandClient(CommandClientHandler handler, CommandClientOptions options) {
        return new CommandClient(handler, options);
    }
}

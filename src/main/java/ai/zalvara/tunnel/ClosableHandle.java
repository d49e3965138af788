package ai.zalvara.tunnel;

/**
 * Something a control-plane client holds open for its requests (a bootstrap path) and that is
 * closed once the client is done.
 */
public interface ClosableHandle extends AutoCloseable {
}

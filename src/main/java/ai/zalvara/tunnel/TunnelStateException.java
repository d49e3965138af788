package ai.zalvara.tunnel;

/** An illegal-state failure that carries a separate [detail] string alongside its message. */
public final class TunnelStateException extends IllegalStateException {
    public final String detail;

    /**
     * detail is kept apart from message; getMessage returns only message.
     */
    public TunnelStateException(String detail, String message) {
        super(message);
        this.detail = detail;
    }
}

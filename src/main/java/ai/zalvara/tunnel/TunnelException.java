/*
 * Checked exception with an optional message, where the no-argument form leaves the message null.
 */
package ai.zalvara.tunnel;

public final class TunnelException extends Exception {
    public TunnelException() {
    }

    public TunnelException(String str) {
        super(str);
    }
}

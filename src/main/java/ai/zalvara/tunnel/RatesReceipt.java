package ai.zalvara.tunnel;

/** The control plane's acknowledgement of a rates batch: how many samples and events it took. */
public final class RatesReceipt {
    public final int samples;
    public final int events;

    public RatesReceipt(int samples, int events) {
        this.samples = samples;
        this.events = events;
    }
}

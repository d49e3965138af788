package ai.zalvara.tunnel;

public final class ProbeConfig {
    public boolean active;
    /**
     * sinceMs stays -1 until set, and both packet counters likewise start at -1.
     */
    public long sinceMs = -1;
    public final Counters settings;

    public ProbeConfig() {
        Counters counters = new Counters();
        counters.rxBytes = 32768L;
        counters.txBytes = 15000L;
        counters.rxPackets = -1L;
        counters.txPackets = -1L;
        settings = counters;
    }
}

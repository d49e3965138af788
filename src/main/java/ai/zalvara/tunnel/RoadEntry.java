package ai.zalvara.tunnel;

/** A road row the user can pick (TransferCodeClickListener 0/1): a transport, or "auto", on a network. */
public final class RoadEntry {
    public final String transport;
    public final String networkKey;

    public RoadEntry(String transport, String networkKey) {
        this.transport = transport;
        this.networkKey = networkKey;
    }
}

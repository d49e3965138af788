package ai.zalvara.tunnel;

/** Link conditions, each reported through its own callback. */
public enum LinkEvent {
    /**
     * The callback names are fixed strings, so renaming a constant leaves them unchanged.
     */
    NO_LINK("onNoLink"),
    LINK_LOSS("onLinkLoss"),
    STALL("onStall"),
    SLOW("onSlow");

    /** Name of the callback for this event. */
    public final String callbackName;

    LinkEvent(String callbackName) {
        this.callbackName = callbackName;
    }
}

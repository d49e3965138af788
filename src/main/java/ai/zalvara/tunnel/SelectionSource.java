package ai.zalvara.tunnel;

public enum SelectionSource {
    /**
     * Each label is the lower-case form of its constant name.
     */
    PIN("pin"),
    USER("user"),
    MEASURED("measured"),
    ORDER("order"),
    CYCLE("cycle"),
    HELD("held"),
    LADDER("ladder");

    public final String getLabel() {
        return this.label;
    }

    public final String label;

    SelectionSource(String label) {
        this.label = label;
    }
}

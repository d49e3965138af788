package ai.zalvara.tunnel;

// Result of a failed list load while rows are already on screen: keep them.
public final class ListUnchanged {
    public static final ListUnchanged INSTANCE = new ListUnchanged();

    private ListUnchanged() {
    }

    @Override
    public final String toString() {
        return "Unchanged";
    }
}

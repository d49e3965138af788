package ai.zalvara.tunnel;

// Result of a failed list load with no rows yet: show the load-failed message.
public final class ListFailed {
    public static final ListFailed INSTANCE = new ListFailed();

    private ListFailed() {
    }

    @Override
    public final String toString() {
        return "Failed";
    }
}

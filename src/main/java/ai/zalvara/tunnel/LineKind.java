package ai.zalvara.tunnel;

/** The footnotes without data: none, or "no days" for an account without any. */
public final class LineKind extends LineInfo {
    public static final LineKind HIDDEN = new LineKind("HIDDEN");
    public static final LineKind NO_ACCOUNT_DAYS = new LineKind("NO_ACCOUNT_DAYS");

    public final String name;

    private LineKind(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}

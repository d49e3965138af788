package ai.zalvara.tunnel;

/**
 * A stage that can wedge, with its failure tag and its time budget in
 * milliseconds.
 */
public enum WedgedStage {
    /**
     * The budgets are 360_000 ms (6 minutes), 90_000 ms (90 s) and 30_000 ms (30 s).
     */
    PREPARE("wedged-prep", 360_000),
    ENGINE_START("wedged-start", 90_000),
    ENGINE_STOP("wedged-stop", 30_000);

    public final String tag;
    public final long timeoutMs;

    WedgedStage(String tag, long timeoutMs) {
        this.tag = tag;
        this.timeoutMs = timeoutMs;
    }
}

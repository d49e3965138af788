package ai.zalvara.tunnel;

/**
 * Limits on one compare run; each candidate gets 25 seconds.
 */
public final class Budget {
    /** How many candidates may be timed. */
    public final int maxCandidates;
    /** Ceiling for the whole run, in seconds. */
    public final long totalSeconds;

    /**
     * No validation; zero or negative limits are kept as given.
     */
    public Budget(int maxCandidates, long totalSeconds) {
        this.maxCandidates = maxCandidates;
        this.totalSeconds = totalSeconds;
    }

    @Override
    public final int hashCode() {
        // Mixes in the fixed 25-second per-candidate value. It is the same for every instance, so
        // hashing stays consistent with equals, which compares only the two fields.
        int g = ViewFactory.hashCombineLong(25L, Integer.hashCode(maxCandidates) * 31, 31);
        return Long.hashCode(totalSeconds) + g;
    }

    @Override
    public final boolean equals(Object o) {
        if (this != o) {
            if (o instanceof Budget) {
                Budget other = (Budget) o;
                if (maxCandidates == other.maxCandidates && totalSeconds == other.totalSeconds) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public final String toString() {
        return "Budget(maxCandidates=" + maxCandidates + ", perCandidateSeconds=25, totalSeconds=" + totalSeconds + ")";
    }
}

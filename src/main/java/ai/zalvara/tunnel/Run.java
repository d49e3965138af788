/*
 * Describes one run: its current RunPhase, when that phase began in milliseconds and when the run
 * started, compared and hashed over all three fields.
 */
package ai.zalvara.tunnel;

public final class Run {
    public final RunPhase phase;
    public final long phaseAtMs;
    public final long startedAtMs;

    public Run(RunPhase phase, long phaseAtMs, long startedAtMs) {
        this.phase = phase;
        this.phaseAtMs = phaseAtMs;
        this.startedAtMs = startedAtMs;
    }

    @Override
    public final int hashCode() {
        // Starts from the phase's hash times 31, folds in phaseAtMs through ViewFactory, then adds
        // the hash of startedAtMs; every field that equals compares feeds the hash.
        int hash = this.phase.hashCode();
        int result = hash * 31;
        result = ViewFactory.hashCombineLong(this.phaseAtMs, result, 31);
        hash = Long.hashCode(this.startedAtMs);
        return hash + result;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Run)) return false;
        Run other = (Run) o;
        if (this.phase != other.phase) return false;
        if (this.phaseAtMs != other.phaseAtMs) return false;
        if (this.startedAtMs != other.startedAtMs) return false;
        return true;
    }

    @Override
    public final String toString() {
        String text = "Run(phase=" + this.phase + ", phaseAtMs=" + this.phaseAtMs + ", startedAtMs=" + this.startedAtMs + ")";
        return text;
    }
}

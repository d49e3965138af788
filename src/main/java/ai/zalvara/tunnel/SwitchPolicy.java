/*
 * Immutable set of six path-switching settings with value equality: two policies are equal only
 * when every field matches, and hashCode mixes the same six fields.
 */
package ai.zalvara.tunnel;

/** Tuning values for switching between paths. */
public final class SwitchPolicy {
    public final int readings;
    public final int hopLossPct;
    public final int hopRttMs;
    public final int betterPct;
    /**
     * The two durations are long; the other four fields are int.
     */
    public final long cooldownSeconds;
    public final long benchSeconds;

    public SwitchPolicy(int readings, int hopLossPct, int hopRttMs, int betterPct, long cooldownSeconds, long benchSeconds) {
        this.readings = readings;
        this.hopLossPct = hopLossPct;
        this.hopRttMs = hopRttMs;
        this.betterPct = betterPct;
        this.cooldownSeconds = cooldownSeconds;
        this.benchSeconds = benchSeconds;
    }

    public final int hashCode() {
        // Starts from readings times 31 and folds each later field in, in declaration order,
        // through ViewFactory.hashCombine, or hashCombineLong for cooldownSeconds. benchSeconds is
        // added last with Long.hashCode, and reordering these steps changes every hash.
        int result = Integer.hashCode(this.readings) * 31;
        int withLoss = ViewFactory.hashCombine(this.hopLossPct, result, 31);
        int withRtt = ViewFactory.hashCombine(this.hopRttMs, withLoss, 31);
        int withBetter = ViewFactory.hashCombine(this.betterPct, withRtt, 31);
        int withCooldown = ViewFactory.hashCombineLong(this.cooldownSeconds, withBetter, 31);
        return Long.hashCode(this.benchSeconds) + withCooldown;
    }

    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof SwitchPolicy)) {
            return false;
        }
        SwitchPolicy that = (SwitchPolicy) other;
        return this.readings == that.readings && this.hopLossPct == that.hopLossPct && this.hopRttMs == that.hopRttMs && this.betterPct == that.betterPct && this.cooldownSeconds == that.cooldownSeconds && this.benchSeconds == that.benchSeconds;
    }

    /**
     * The printed label is Policy, not the class name.
     */
    public final String toString() {
        return "Policy(readings=" + this.readings + ", hopLossPct=" + this.hopLossPct + ", hopRttMs=" + this.hopRttMs + ", betterPct=" + this.betterPct + ", cooldownSeconds=" + this.cooldownSeconds + ", benchSeconds=" + this.benchSeconds + ")";
    }
}

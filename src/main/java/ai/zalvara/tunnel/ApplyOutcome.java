/*
 * Declares four fixed outcomes: WAIT, KEEP, REVERT and DROP.
 */
package ai.zalvara.tunnel;

public enum ApplyOutcome {
    WAIT,
    KEEP,
    REVERT,
    DROP
}

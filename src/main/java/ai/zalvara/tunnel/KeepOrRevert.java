/*
 * A three-way outcome: undecided, keep or revert.
 */
package ai.zalvara.tunnel;

public enum KeepOrRevert {
    Unknown,
    Keep,
    Revert,
}

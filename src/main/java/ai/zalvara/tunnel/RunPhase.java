package ai.zalvara.tunnel;

/**
 * The phases of a start, stored by ordinal in "start.phase" and only ever advanced. No start in
 * this program records a phase, so there are none.
 */
public enum RunPhase {
}

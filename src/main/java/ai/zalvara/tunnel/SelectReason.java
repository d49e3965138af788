/*
 * Four constants with NONE first, so NONE has ordinal zero.
 */
package ai.zalvara.tunnel;

public enum SelectReason {
    NONE, FIRST, SLOW, SCHEDULED;
}

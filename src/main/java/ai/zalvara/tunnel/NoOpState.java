/*
 * Holds no fields; callers use the shared INSTANCE.
 */
package ai.zalvara.tunnel;

public final class NoOpState {
    public static final NoOpState INSTANCE = new NoOpState();
}

/*
 * Keeps one shared Holder instance and has no other state.
 */
package ai.zalvara.tunnel;

public final class Holder {
    public static final Holder INSTANCE = new Holder();
}

/*
 * Declares an empty final class whose instances carry no state.
 */
package ai.zalvara.tunnel;

public final class EmptyHolder {}

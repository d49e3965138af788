/*
 * Stateless class whose shared INSTANCE is created when the class loads.
 */
package ai.zalvara.tunnel;

public final class Holder2 {

    public static final Holder2 INSTANCE = new Holder2();
}

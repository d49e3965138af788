/*
 * Binder that carries a settable one-argument Kotlin callback for whoever holds it.
 */
package ai.zalvara.tunnel;

public final class CallbackBinder extends android.os.Binder {
    public kotlin.jvm.functions.Function1 callback;
}

package ai.zalvara.tunnel;

import kotlin.ResultKt;
import kotlin.jvm.functions.Function0;

/**
 * Runs one of several unrelated actions chosen by kind. The target must be of the type that kind
 * casts it to, or run throws ClassCastException. Kinds other than 0 and 1 do nothing.
 */
public final class ActionRunnable2 implements Runnable {
    public final int kind;
    public final Object target;

    public ActionRunnable2(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                ((ActionTask) target).invoke();
                break;
            case 1:
                Function0 function0 = (Function0) target;
                // Any throwable from the call is handed to ResultKt.createFailure and does not
                // propagate out of run.
                try {
                    function0.invoke();
                } catch (Throwable th) {
                    ResultKt.createFailure(th);
                }
                break;
        }
    }
}

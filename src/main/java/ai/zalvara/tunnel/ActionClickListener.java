/*
 * Adapts a Kotlin no-argument function to an Android click listener, so each click on the view it
 * is attached to calls the stored action once; the stored kind does not change the outcome.
 */
package ai.zalvara.tunnel;

import android.view.View;

public final class ActionClickListener implements View.OnClickListener {
    public final int kind;
    public final kotlin.jvm.functions.Function0 action;

    public ActionClickListener(kotlin.jvm.functions.Function0 action, int i) {
        this.kind = i;
        this.action = action;
    }

    @Override
    public final void onClick(View view) {
        // Both kind values call action.invoke() the same way.
        switch (this.kind) {
            case 0:
                this.action.invoke();
                return;
            default:
                this.action.invoke();
                return;
        }
    }
}

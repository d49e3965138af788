package ai.zalvara.tunnel;

import android.view.View;

public final class ActionClickListener implements View.OnClickListener {
    public final int kind;
    public final o2.a_2 action;

    public ActionClickListener(o2.a_2 action, int i) {
        this.kind = i;
        this.action = action;
    }

    @Override
    public final void onClick(View view) {
        // Both kind values call action.f() the same way.
        switch (this.kind) {
            case 0:
                this.action.f();
                return;
            default:
                this.action.f();
                return;
        }
    }
}

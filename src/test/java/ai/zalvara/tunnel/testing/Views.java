package ai.zalvara.tunnel.testing;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

/** Tests only: finds what a user would press on a screen built in code. */
public final class Views {
    private Views() {
    }

    /** The first button under [view] labelled [label], or null. */
    public static Button button(View view, String label) {
        if (view instanceof Button && label.contentEquals(((Button) view).getText())) return (Button) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = button(((ViewGroup) view).getChildAt(i), label);
                if (found != null) return found;
            }
        }
        return null;
    }
}

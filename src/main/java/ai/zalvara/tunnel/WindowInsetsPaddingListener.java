/*
 * Pads a view by the window insets so its content sits clear of the system bars and display
 * cutouts, and on API 30 and above also clear of the keyboard. The insets are returned unconsumed.
 */
package ai.zalvara.tunnel;

import android.graphics.Insets;
import android.os.Build;
import android.view.View;
import android.view.WindowInsets;
import kotlin.jvm.internal.Intrinsics;

public final class WindowInsetsPaddingListener implements View.OnApplyWindowInsetsListener {
    @Override
    public final WindowInsets onApplyWindowInsets(View view, WindowInsets windowInsets) {
        int right;
        int left;
        int bottom;
        int top;
        int[] ids = MainActivity.ID_TABLE;
        Intrinsics.checkNotNullParameter(view, "view");
        Intrinsics.checkNotNullParameter(windowInsets, "insets");
        // WindowInsets.Type exists from API 30; older releases read the system-window getters
        // instead.
        if (Build.VERSION.SDK_INT >= 30) {
            Insets insets = windowInsets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
            Intrinsics.checkNotNullExpressionValue(insets, "getInsets(...)");
            Insets insets2 = windowInsets.getInsets(WindowInsets.Type.ime());
            Intrinsics.checkNotNullExpressionValue(insets2, "getInsets(...)");
            top = insets.top;
            // The keyboard may cover more than the system bars.
            bottom = Math.max(insets.bottom, insets2.bottom);
            left = insets.left;
            right = insets.right;
        } else {
            top = windowInsets.getSystemWindowInsetTop();
            bottom = windowInsets.getSystemWindowInsetBottom();
            left = windowInsets.getSystemWindowInsetLeft();
            right = windowInsets.getSystemWindowInsetRight();
        }
        // Replaces any padding set in the layout. Example: a 48 px status bar, a 24 px navigation
        // bar and a 120 px keyboard give top 48 and bottom 120.
        view.setPadding(left, top, right, bottom);
        return windowInsets;
    }
}

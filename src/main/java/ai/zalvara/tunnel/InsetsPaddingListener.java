/*
 * Pads a view so its content clears the system bars and the display cutout, plus fixed margins
 * converted from dp with the given scale.
 */
package ai.zalvara.tunnel;

import android.graphics.Insets;
import android.os.Build;
import android.view.View;
import android.view.WindowInsets;

import kotlin.jvm.internal.Intrinsics;

// edge-to-edge — отступы контейнера под системные бары и вырез экрана.
public final class InsetsPaddingListener implements View.OnApplyWindowInsetsListener {
    /**
     * Multiplier from dp to pixels. For example, 2.0 turns the 16 dp top margin into 32 px.
     */
    public final float scale;

    public InsetsPaddingListener(float f) {
        this.scale = f;
    }

    @Override // android.view.View.OnApplyWindowInsetsListener
    public final WindowInsets onApplyWindowInsets(View view, WindowInsets windowInsets) {
        int i;
        int i2;
        int i3;
        int i4;
        Intrinsics.checkNotNullParameter(view, "view");
        Intrinsics.checkNotNullParameter(windowInsets, "insets");
        // API 30 and later read the bars and the cutout through typed insets; older releases use
        // the per-side system window getters.
        if (Build.VERSION.SDK_INT >= 30) {
            Insets insets = windowInsets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
            Intrinsics.checkNotNullExpressionValue(insets, "getInsets(...)");
            i3 = insets.top;
            i4 = insets.bottom;
            i = insets.left;
            i2 = insets.right;
        } else {
            i = windowInsets.getSystemWindowInsetLeft();
            i2 = windowInsets.getSystemWindowInsetRight();
            i3 = windowInsets.getSystemWindowInsetTop();
            i4 = windowInsets.getSystemWindowInsetBottom();
        }
        // Margins in dp: 16 top, 24 on each side, 12 bottom. With scale 2.0 and a 60 px status
        // bar, the top padding is 60 + 32 = 92 px.
        int i5 = (int) (this.scale * 16);
        int i6 = (int) (this.scale * 24);
        int i7 = (int) (this.scale * 12);
        // setPadding replaces earlier padding, so repeated inset dispatches do not pile up.
        view.setPadding(i + i6, i3 + i5, i2 + i6, i4 + i7);
        // Insets are returned unconsumed, so child views still receive them.
        return windowInsets;
    }
}

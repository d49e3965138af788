package ai.zalvara.tunnel;

import android.view.View;
import android.widget.ScrollView;

public final class FixedHeightScrollView extends ScrollView {
    public final int fixedHeight;

    public FixedHeightScrollView(MainActivity context, int i) {
        super(context);
        this.fixedHeight = i;
    }

    public final void onMeasure(int i, int i2) {
        // Height is measured AT_MOST fixedHeight whatever the parent asks. For example, 600 caps
        // it at 600 px while shorter content shrinks. The width spec passes through unchanged.
        super.onMeasure(i, View.MeasureSpec.makeMeasureSpec(this.fixedHeight, Integer.MIN_VALUE));
    }
}

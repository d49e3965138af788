/*
 * Draws one filled triangle in the accent colour, centred in the padded area, pointing right while
 * closed and down while open. setOpen changes the state and asks for a redraw only when the value
 * differs. onDraw rebuilds the shared path on every frame, and onMeasure asks for a square of the
 * arrow size plus padding.
 */
package ai.zalvara.tunnel;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.TypedValue;
import android.view.View;
import kotlin.jvm.internal.Intrinsics;

/**
 * A filled triangle arrow: points right when closed and down when open.
 */
public final class ExpandArrowView extends View {
    public final Paint arrowPaint;
    public final float arrowSize;
    public final Path arrowPath;
    public boolean open;

    public ExpandArrowView(MainActivity context, int accentColor) {
        super(context);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(accentColor);
        p.setStyle(Paint.Style.FILL);
        this.arrowPaint = p;
        this.arrowPath = new Path();
        // Converts 19 sp to pixels, so the arrow follows the user's font scale; at a scaled
        // density of 2 it is 38 px.
        this.arrowSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 19f, getResources().getDisplayMetrics());
    }

    public final boolean getOpen() {
        return this.open;
    }

    @Override
    public final void onDraw(Canvas canvas) {
        Intrinsics.checkNotNullParameter(canvas, "canvas");
        float pl = getPaddingLeft();
        float pt = getPaddingTop();
        float cx = pl + ((float) ((getWidth() - getPaddingLeft()) - getPaddingRight())) / 2.0f;
        float cy = pt + ((float) ((getHeight() - getPaddingTop()) - getPaddingBottom())) / 2.0f;
        Path path = this.arrowPath;
        // The path is reused across frames, so it must be cleared here or earlier triangles would
        // be drawn again.
        path.reset();
        if (this.open) {
            // Open: the base runs along the top edge of a box arrowSize wide and 0.72 times as
            // tall, with the tip at the bottom centre; at 38 px the base spans cx-19 to cx+19 at
            // cy-13.68.
            path.moveTo(cx - this.arrowSize / 2.0f, cy - (this.arrowSize * ((float) 0.72d)) / 2.0f);
            path.lineTo(cx + this.arrowSize / 2.0f, cy - (this.arrowSize * ((float) 0.72d)) / 2.0f);
            path.lineTo(cx, cy + (this.arrowSize * ((float) 0.72d)) / 2.0f);
        } else {
            // Closed: the same box turned sideways; at 38 px the vertical side sits at cx-13.68
            // from cy-19 to cy+19, and the tip is at cx+13.68, cy.
            path.moveTo(cx - (this.arrowSize * ((float) 0.72d)) / 2.0f, cy - this.arrowSize / 2.0f);
            path.lineTo(cx + (this.arrowSize * ((float) 0.72d)) / 2.0f, cy);
            path.lineTo(cx - (this.arrowSize * ((float) 0.72d)) / 2.0f, cy + this.arrowSize / 2.0f);
        }
        path.close();
        canvas.drawPath(path, this.arrowPaint);
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float f = this.arrowSize;
        // Requests the arrow size plus padding, truncated to int, and lets resolveSize honour the
        // parent's exact or at-most limits.
        setMeasuredDimension(resolveSize((int) ((getPaddingLeft() + f) + getPaddingRight()), widthMeasureSpec), resolveSize((int) ((f + getPaddingTop()) + getPaddingBottom()), heightMeasureSpec));
    }

    public final void setOpen(boolean open) {
        if (this.open != open) {
            this.open = open;
            invalidate();
        }
    }
}

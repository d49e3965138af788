package ai.zalvara.tunnel

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.LinearLayout

/** Relative emphasis for secondary text, so it is not individually guessed. */
const val SECONDARY_ALPHA = 0.6f

/** The ambient colour text resolves against, i.e. what `alpha` multiplies. */
fun primaryTextColour(context: Context): Int {
    val a = context.obtainStyledAttributes(intArrayOf(android.R.attr.textColorPrimary))
    // Black is the fallback when the theme leaves the attribute unset.
    val colour = a.getColor(0, Color.BLACK)
    // The colour is read before recycling; the array must not be touched afterwards.
    a.recycle()
    return colour
}

/**
 * The ambient ink at a fractional opacity - for surfaces and dividers.
 */
fun primaryTint(context: Context, fraction: Float): Int {
    val ink = primaryTextColour(context)
    return Color.argb(
        (fraction.coerceIn(0f, 1f) * 255f).toInt(),
        Color.red(ink), Color.green(ink), Color.blue(ink),
    )
}

/** A card surface: a tint of the ambient ink (light on dark, dark on
 *  light), rather than a fixed grey. */
fun cardBackground(context: Context, density: Float): GradientDrawable =
    GradientDrawable().apply {
        shape = GradientDrawable.RECTANGLE
        cornerRadius = 10 * density
        setColor(primaryTint(context, 0.05f))
    }

/** A pill behind glyph text: a slightly stronger tint of the ambient ink. */
fun pillBackground(context: Context, density: Float): GradientDrawable =
    GradientDrawable().apply {
        shape = GradientDrawable.RECTANGLE
        // A radius far beyond half the height is clamped by the drawable, giving fully rounded
        // ends at any size.
        cornerRadius = 999 * density
        setColor(primaryTint(context, 0.12f))
    }

/** A hairline divider in the ambient ink. */
fun hairline(context: Context, density: Float): View =
    View(context).apply {
        setBackgroundColor(primaryTint(context, 0.10f))
        layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, (1 * density).toInt().coerceAtLeast(1),
        )
    }

/*
 * Frame that stacks two full-width help images, the off state underneath and the on state above
 * it. Russian artwork is chosen when the first configured locale's language is Russian. When
 * attached with animations enabled, the view marks itself visible and posts hideTask to run 2.6 s
 * later. Detaching clears the flag and cancels the pending task.
 */
package ai.zalvara.tunnel;

import ai.zalvara.vseti.R;

import android.os.LocaleList;
import android.provider.Settings;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.Locale;

import kotlin.jvm.internal.Intrinsics;

public final class HelpOverlayView extends FrameLayout {
   public boolean visible;
   public final ImageView icon;
   public final DispatchTask hideTask;

   public HelpOverlayView(MainActivity activity) {
      super(activity);
      LocaleList locales = activity.getResources().getConfiguration().getLocales();
      // An empty locale list is treated as null, so the default artwork is used.
      boolean isEmpty = locales.isEmpty();
      if (isEmpty) {
         locales = null;
      }

      boolean isRussian = false;
      if (locales != null) {
         Locale locale = locales.get(0);
         if (locale != null) {
            isRussian = Intrinsics.areEqual(locale.getLanguage(), "ru");
         }
      }

      this.icon = new ImageView(activity);
      ImageView overlayImage = new ImageView(activity);
      overlayImage.setImageResource(isRussian ? R.drawable.widget_help_off_ru : R.drawable.widget_help_off);
      overlayImage.setAdjustViewBounds(true);
      ImageView.ScaleType scaleType = ImageView.ScaleType.FIT_CENTER;
      overlayImage.setScaleType(scaleType);
      // Match-parent width and wrap-content height, so the image scales to the frame's width.
      LayoutParams overlayParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
      this.addView(overlayImage, overlayParams);
      this.icon.setImageResource(isRussian ? R.drawable.widget_help_on_ru : R.drawable.widget_help_on);
      this.icon.setAdjustViewBounds(true);
      this.icon.setScaleType(scaleType);
      LayoutParams iconParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
      // Added second, so the icon is drawn over the first image in the frame.
      this.addView(this.icon, iconParams);
      this.setClickable(false);
      // 4 is IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS, which hides this frame and its
      // images from accessibility services.
      this.setImportantForAccessibility(4);
      this.hideTask = new DispatchTask(0, this);
   }

   @Override
   public final void onAttachedToWindow() {
      super.onAttachedToWindow();
      // An animator duration scale of 0 means animations are turned off. The view then keeps
      // visible false, and no hide task is posted.
      if (Settings.Global.getFloat(this.getContext().getContentResolver(), "animator_duration_scale", 1.0F) == 0.0F) {
         return;
      }

      this.visible = true;
      this.postDelayed(this.hideTask, 2600L);
   }

   @Override
   public final void onDetachedFromWindow() {
      this.visible = false;
      this.removeCallbacks(this.hideTask);
      super.onDetachedFromWindow();
   }
}

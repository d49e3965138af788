/*
 * Accessibility delegate that attaches the activity's path explanation hint to each node it
 * initializes, after the default setup has run.
 */
package ai.zalvara.tunnel;

import ai.zalvara.vseti.R;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

public final class HintAccessibilityDelegate extends AccessibilityDelegateCompat {
   public final MainActivity activity;

   public HintAccessibilityDelegate(MainActivity activity) {
      super();
      this.activity = activity;
   }

   @Override
   public final void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
      AccessibilityNodeInfo node = info.unwrap();
      super.onInitializeAccessibilityNodeInfo(host, info);
      String hint = this.activity.getString(R.string.path_explain_hint);
      // setHintText exists from API 26. Older versions store the hint in the node extras under the
      // key that AndroidX's compat hint reader looks up.
      if(Build.VERSION.SDK_INT >= 26) {
         node.setHintText(hint);
      } else {
         Bundle extras = node.getExtras();
         extras.putCharSequence("androidx.view.accessibility.AccessibilityNodeInfoCompat.HINT_TEXT_KEY", hint);
      }
   }
}

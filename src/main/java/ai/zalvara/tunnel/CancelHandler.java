/*
 * Dialog cancel listener whose kind picks the effect: kind 0 records the CHOICE_DISMISSED event
 * through FirstRun, and any other kind writes a preference entry.
 */
package ai.zalvara.tunnel;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

public final class CancelHandler implements DialogInterface.OnCancelListener {
	public final int kind;

	public final MainActivity activity;

	public CancelHandler(MainActivity activity, int kind) {
		this.kind = kind;
		this.activity = activity;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		// Only kind 0 is special; every other value, negatives included, takes the default branch.
		switch (this.kind) {
			case 0 -> {
				int[] RETRY_DELAYS_MS = MainActivity.RETRY_DELAYS_MS;
				FirstRun firstRun = FirstRun.INSTANCE;
				FirstRun.INSTANCE.markReached(this.activity, AnalyticsEvent.CHOICE_DISMISSED, null);
			}
			default -> {
				int[] RETRY_DELAYS_MS = MainActivity.RETRY_DELAYS_MS;
				Context context = this.activity;
				// remember the kill count at which the prompt was last dismissed
				SharedPreferences prefs = context.getSharedPreferences("tunnel", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();
				SharedPreferences counts = context.getSharedPreferences("tunnel", Context.MODE_PRIVATE);
				// A missing session.killCount reads as 0, and apply commits asynchronously, so the
				// write may not be on disk when onCancel returns.
				editor.putInt("killprompt.seenAtCount", counts.getInt("session.killCount", 0)).apply();
			}
		}
	}
}

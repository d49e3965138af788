package ai.zalvara.tunnel;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.DateUtils;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.coroutines.CoroutineScope;

// Decides whether to show the private DNS advice: private DNS is in strict mode, the
// intent is on, the advice is not muted, and it was not shown within the last day
// (or the clock went back since it was shown).
public final class PrivateDnsAdviceCheck extends SuspendLambda implements Function2<Object, Object, Object> {
	public final MainActivity activity;
	public final long now;

	public PrivateDnsAdviceCheck(MainActivity mainActivity, long now,
			Continuation continuation) {
		super(2, continuation);
		this.activity = mainActivity;
		this.now = now;
	}

	@Override
	public final Object invoke(Object p1, Object p2) {
		CoroutineScope scope = (CoroutineScope) p1;
		return ((PrivateDnsAdviceCheck) this.create(scope, (Continuation) p2)).invokeSuspend(Unit.INSTANCE);
	}

	@Override
	public final Continuation create(Object value, Continuation continuation) {
		// Only now is carried into the fresh instance; the value argument is ignored.
		return new PrivateDnsAdviceCheck(this.activity, this.now, continuation);
	}

	@Override
	public final Object invokeSuspend(Object $result) {
		ResultKt.throwOnFailure($result);
		Context context = this.activity;
		boolean show = false;
		SharedPreferences sharedPreferences = context.getSharedPreferences("tunnel", Context.MODE_PRIVATE);
		Object mode;
		try {
			mode = NetUtils.privateDnsMode(context);
		} catch (Throwable t) {
			mode = ResultKt.createFailure(t);
		}
		// A failed mode lookup becomes null, so it never counts as strict.
		String privateDnsMode = (String) (mode instanceof Result.Failure ? null : mode);
		SharedPreferences intentPrefs = context.getSharedPreferences("tunnel", Context.MODE_PRIVATE);
		boolean intentOn = intentPrefs.getBoolean("intentOn", false);
		long shownAt = sharedPreferences.getLong("privateDnsAdvice.shownAt", 0L);
		boolean muted = sharedPreferences.getBoolean("privateDnsAdvice.muted", false);

		if (Intrinsics.areEqual(privateDnsMode, "strict") && intentOn && !muted) {
			// shownAt of 0 means the advice was never shown, so it is shown at once.
			if (shownAt > 0L) {
				long elapsed = this.now - shownAt;
				// Shown again after a day; now must be in the same millisecond units as the stored shownAt.
				if (0L > elapsed || elapsed >= DateUtils.DAY_IN_MILLIS) {
					show = true;
				}
			} else {
				show = true;
			}
		}

		return show;
	}
}

/*
 * Answers each call with a MainActivity string lookup. The view branches load a body text, hand it
 * with a title resource to showInfoPopup anchored on that view, and return Unit. The string branch
 * returns the text itself.
 */
package ai.zalvara.tunnel;

import ai.zalvara.vseti.R;

import android.view.View;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

// MainActivity callbacks: ids 0 and 1 show a path explanation for the clicked view, any other id resolves a string.
public final class ExplainAction implements Function1 {
    public final int id;
    public final MainActivity activity;

    public ExplainAction(MainActivity activity, int id) {
        this.id = id;
        this.activity = activity;
    }

    @Override
    public final Object invoke(Object arg) {
        // The cast follows id, so ids 0 and 1 need a View and every other id needs an Integer, or
        // a ClassCastException is thrown; a null Integer fails on unboxing.
        return id == 0 ? explainDirectRu((View) arg) : id == 1 ? explainDirect((View) arg) : resolveString((Integer) arg);
    }

    private Unit explainDirectRu(View v) {
        int[] retryDelays = MainActivity.RETRY_DELAYS_MS;
        // A null view throws here, before any string is loaded.
        Intrinsics.checkNotNullParameter(v, "it");
        String body = activity.getString(R.string.path_explain_direct_ru_body);
        Intrinsics.checkNotNullExpressionValue(body, "getString(...)");
        activity.showInfoPopup(v, R.string.path_explain_direct_ru_title, body);
        return Unit.INSTANCE;
    }

    private Unit explainDirect(View v) {
        int[] retryDelays = MainActivity.RETRY_DELAYS_MS;
        Intrinsics.checkNotNullParameter(v, "it");
        String body = activity.getString(R.string.path_explain_direct_body);
        Intrinsics.checkNotNullExpressionValue(body, "getString(...)");
        activity.showInfoPopup(v, R.string.path_explain_direct_title, body);
        return Unit.INSTANCE;
    }

    private String resolveString(int resId) {
        int[] retryDelays = MainActivity.RETRY_DELAYS_MS;
        // An unknown resource id makes getString throw Resources.NotFoundException.
        String text = activity.getString(resId);
        Intrinsics.checkNotNullExpressionValue(text, "getString(...)");
        return text;
    }
}

/*
 * Each click starts a RoadSyncCoroutine in the activity's coroutine scope on the IO dispatcher. It
 * passes along the model, container, label and font size that were fixed when the listener was
 * built.
 */
package ai.zalvara.tunnel;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;

public final class LaunchOnClick implements View.OnClickListener {
    public final MainActivity activity;
    public final ServiceRequest model;
    public final LinearLayout container;
    public final TextView label;
    public final float fontSize;

    public LaunchOnClick(MainActivity activity, ServiceRequest model, LinearLayout container, TextView label, float fontSize) {
        this.activity = activity;
        this.model = model;
        this.container = container;
        this.label = label;
        this.fontSize = fontSize;
    }

    @Override
    public final void onClick(View view) {
        MainActivity activity = this.activity;
        // launch returns at once without waiting, so several clicks in quick succession each start
        // their own coroutine.
        BuildersKt.launch(activity.scope, Dispatchers.getIO(), CoroutineStart.DEFAULT, new RoadSyncCoroutine(activity, model, container, label, fontSize, null, 0));
    }
}

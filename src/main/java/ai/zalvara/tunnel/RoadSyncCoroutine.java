/*
 * Holds two coroutine bodies, chosen by kind, that work on a list of service requests shown in a
 * LinearLayout. Kind 0 asks the control plane to remove one request, then reloads the list through
 * RoadList.refreshRoadList. Kind 1 takes a loaded list, or null, and rebuilds the rows. Each row
 * shows a name, a status and a remove label. The container, status view and density travel
 * unchanged through create into every new instance and into each row's click listener.
 */
package ai.zalvara.tunnel;

import ai.zalvara.vseti.R;

import android.content.SharedPreferences;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import kotlin.NoWhenBranchMatchedException;
import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlin.text.StringsKt;
import kotlinx.coroutines.CoroutineScope;

public final class RoadSyncCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    public final int kind;
    public final MainActivity activity;
    /**
     * A ServiceRequest for kind 0. A List of ServiceRequest, or null when loading failed, for kind
     * 1.
     */
    public final Object payload;
    public final LinearLayout container;
    public final TextView statusView;
    /**
     * Scales dp to pixels. For example, 6 dp at density 2.75 is 16.5, truncated to 16 px.
     */
    public final float density;

    public RoadSyncCoroutine(MainActivity mainActivity, Object payload, LinearLayout container, TextView statusView, float density, Continuation continuation, int i) {
        super(2, continuation);
        this.kind = i;
        this.activity = mainActivity;
        this.payload = payload;
        this.container = container;
        this.statusView = statusView;
        this.density = density;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        // Both kinds discard the body's return value and give the caller Unit.
        switch (this.kind) {
            case 0:
                CoroutineScope coroutineScope = (CoroutineScope) obj;
                RoadSyncCoroutine roadSyncCoroutine = (RoadSyncCoroutine) create(coroutineScope, (Continuation) obj2);
                Unit unit = Unit.INSTANCE;
                roadSyncCoroutine.invokeSuspend(unit);
                return unit;
            default:
                CoroutineScope coroutineScope2 = (CoroutineScope) obj;
                RoadSyncCoroutine roadSyncCoroutine2 = (RoadSyncCoroutine) create(coroutineScope2, (Continuation) obj2);
                Unit unit2 = Unit.INSTANCE;
                roadSyncCoroutine2.invokeSuspend(unit2);
                return unit2;
        }
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        MainActivity mainActivity = this.activity;
        // Any kind other than 0 is rebuilt as kind 1, which treats the payload as a list.
        switch (this.kind) {
            case 0:
                ServiceRequest request = (ServiceRequest) this.payload;
                float f2 = this.density;
                return new RoadSyncCoroutine(mainActivity, request, this.container, this.statusView, f2, continuation, 0);
            default:
                List entries = (List) this.payload;
                float f3 = this.density;
                return new RoadSyncCoroutine(mainActivity, entries, this.container, this.statusView, f3, continuation, 1);
        }
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        float density = this.density;
        Object payload = this.payload;
        Unit unit = Unit.INSTANCE;
        switch (this.kind) {
            case 0: {
                ResultKt.throwOnFailure(obj);
                String requestId = ((ServiceRequest) payload).id;
                String key = BuildConfig.CONTROL_PLANE_PUBLIC_KEY;
                // Trailing slashes are trimmed from the base URL so it joins the "/v1/..." path
                // without a doubled slash. The Base64 key text is decoded over its full length.
                ControlPlaneClient client = new ControlPlaneClient(StringsKt.trimEnd(BuildConfig.CONTROL_PLANE_BASE_URL, '/'),
                        Base64Utils.presentCodec.decode(key, 0, key.length()), null, null, null, null,
                        60);
                DeviceKeys store = DeviceKeys.INSTANCE;
                MainActivity mainActivity = this.activity;
                // Without an install token no request is sent, but the list below is still
                // refreshed.
                String string = ((SharedPreferences) store.identityPrefs(mainActivity)).getString("install-token", null);
                if (string != null) {
                    Object result;
                    try {
                        // Any failure of the POST is caught and recorded as a Result failure
                        // instead of ending the coroutine.
                        ControlPlaneClient.request(client, "POST", "/v1/service-request/" + requestId + "/remove", string, null, null, null, 112);
                        result = Boolean.TRUE;
                    } catch (Throwable th) {
                        result = ResultKt.createFailure(th);
                    }
                    Boolean removed = (Boolean) (result instanceof Result.Failure ? Boolean.FALSE : result);
                }
                // Runs whether the removal succeeded, failed, or was never sent, so the shown list
                // always reflects the server.
                RoadList.refreshRoadList(mainActivity, this.container, this.statusView, density);
                return unit;
            }
            default: {
                ResultKt.throwOnFailure(obj);
                MainActivity mainActivity4 = this.activity;
                if (mainActivity4.isActive()) {
                    LinearLayout linearLayout = this.container;
                    int childCount = linearLayout.getChildCount();
                    // There are three outcomes. A non-null payload gives ShowList. A null payload
                    // with rows already shown gives ListUnchanged, which keeps those rows. A null
                    // payload with an empty container gives ListFailed. For example, a null
                    // payload with 3 rows on screen leaves the 3 rows alone.
                    Object showList = payload != null ? new ShowList((List) payload) : childCount > 0 ? ListUnchanged.INSTANCE : ListFailed.INSTANCE;
                    TextView textView = this.statusView;
                    if (!(showList instanceof ListUnchanged) && !(showList instanceof ListFailed)) {
                        if (!(showList instanceof ShowList)) {
                            throw new NoWhenBranchMatchedException();
                        }
                        List list = ((ShowList) showList).entries;
                        // Clears the old rows first so a rebuild never duplicates them. An empty
                        // list leaves the container empty.
                        linearLayout.removeAllViews();
                        for (ServiceRequest serviceRequest : (List<ServiceRequest>) list) {
                            LinearLayout linearLayout2 = new LinearLayout(mainActivity4);
                            linearLayout2.setOrientation(LinearLayout.HORIZONTAL);
                            linearLayout2.setGravity(Gravity.CENTER_VERTICAL);
                            int i = (int) (6 * density);
                            linearLayout2.setPadding(0, i, 0, i);
                            TextView textView2 = new TextView(mainActivity4);
                            String str = serviceRequest.name;
                            // Falls back to the request text when there is no name.
                            if (str == null) {
                                str = serviceRequest.text;
                            }
                            String str2 = serviceRequest.status;
                            // The hash match only narrows the candidates, and equals confirms the
                            // exact status string. Any status that matches none of the three keeps
                            // the "new" label.
                            int iHashCode = str2.hashCode();
                            int i2 = R.string.list_status_new;
                            if (iHashCode != -1457469888) {
                                if (iHashCode != -1357520532) {
                                    if (iHashCode == -793235331 && str2.equals("applied")) {
                                        i2 = R.string.list_status_applied;
                                    }
                                } else if (str2.equals("closed")) {
                                    i2 = R.string.list_status_closed;
                                }
                            } else if (str2.equals("clarifying")) {
                                i2 = R.string.list_status_clarifying;
                            }
                            textView2.setText(str + "\n" + mainActivity4.getString(i2));
                            textView2.setTextSize(13.0f);
                            // Zero width with weight 1 lets the text take all the space left after
                            // the remove label. -2 is WRAP_CONTENT for the height.
                            linearLayout2.addView(textView2, new LinearLayout.LayoutParams(0, -2, 1.0f));
                            TextView textView3 = new TextView(mainActivity4);
                            textView3.setText(R.string.list_remove);
                            textView3.setTextSize(13.0f);
                            textView3.setAlpha(0.7f);
                            float buttonDensity = this.density;
                            // 12 dp of left padding keeps the remove label clear of the text.
                            textView3.setPadding((int) (12 * buttonDensity), 0, 0, 0);
                            // The listener gets this row's request along with the same container,
                            // status view and density.
                            textView3.setOnClickListener(new LaunchOnClick(mainActivity4, serviceRequest, linearLayout, textView, buttonDensity));
                            linearLayout2.addView(textView3);
                            linearLayout.addView(linearLayout2);
                        }
                    } else if (showList instanceof ListFailed) {
                        // On ListUnchanged nothing changes. Only ListFailed writes the failure
                        // message.
                        textView.setText(R.string.list_load_failed);
                    }
                }
                return unit;
            }
        }
    }
}

/*
 * Coroutine body that sends the typed text as a service request and hands the outcome to the
 * screen. invoke builds a fresh instance through create and runs invokeSuspend. That step posts
 * the request, reads "status" from the answer and launches ListSendUpdate on the main dispatcher
 * with that status or null. When the request went through and the activity holds request rows, it
 * then reloads the list from this coroutine directly.
 */
package ai.zalvara.tunnel;

import android.util.Log;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;

import org.json.JSONObject;

/**
 * Sends a service request (POST /v1/service-requests) off the main thread; the answer's status, or
 * null when the send failed, goes to ListSendUpdate on the main thread, and a sent request reloads
 * the list on screen.
 */
public final class ComposeSubmitCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    public final float density;
    public final MainActivity activity;
    public final Button sendButton;
    public final EditText input;
    public final LinearLayout layout;
    public final TextView statusView;
    public final String text;

    public ComposeSubmitCoroutine(float density, MainActivity activity, Button sendButton, EditText input, LinearLayout layout, TextView statusView, Continuation continuation, String text) {
        // Arity 2 matches the two arguments invoke receives: scope and completion.
        super(2, continuation);
        this.density = density;
        this.activity = activity;
        this.sendButton = sendButton;
        this.input = input;
        this.layout = layout;
        this.statusView = statusView;
        this.text = text;
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        // Each invoke runs on a new instance bound to the given completion, starting from Unit.
        return ((ComposeSubmitCoroutine) create(scope, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        return new ComposeSubmitCoroutine(density, activity, sendButton, input, layout, statusView, completion, text);
    }

    @Override
    public final Object invokeSuspend(Object o) {
        // A failed resume result is rethrown here before any work starts.
        ResultKt.throwOnFailure(o);
        String status;
        try {
            // The body is {"text": text}, sent with the stored install token.
            String answer = ControlPlaneClient.request(ControlPlaneClient.fromBuildConfig(), "POST", "/v1/service-requests",
                    AccountStore.loadInstallToken(activity), new JSONObject().put("text", text).toString(), null, null, 112);
            // getString throws when "status" is missing, so such an answer is handled like a
            // failed send and yields null.
            status = new JSONObject(answer).getString("status");
        } catch (Throwable e) {
            // Only the exception's class name is logged, not its message or the request text.
            Log.w("vseti", "service request not sent (" + e.getClass().getSimpleName() + ")");
            status = null;
        }
        // launch returns at once, so the list refresh below may run before this update reaches the
        // screen.
        BuildersKt.launch(activity.scope, Dispatchers.getMain(), CoroutineStart.DEFAULT,
                new ListSendUpdate(density, activity, sendButton, input, layout, statusView, null, status));
        // A null status skips the reload, so a failed send leaves the list as it was.
        if (status != null && activity.requestRows != null) {
            RoadList.refreshRoadList(activity, activity.requestRows, activity.requestListStatus, density);
        }
        return Unit.INSTANCE;
    }
}

/*
 * Coroutine body that updates the list-sending form once a send attempt has finished, with status
 * holding the outcome or null on failure. invoke builds a fresh copy through create, which carries
 * every captured view and value over to the new continuation, and runs it at once.
 */
package ai.zalvara.tunnel;

import ai.zalvara.vseti.R;

import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.coroutines.CoroutineScope;

public final class ListSendUpdate extends SuspendLambda implements Function2<Object, Object, Object> {
    public final MainActivity activity;
    public final Button sendButton;
    public final String status;
    public final TextView statusView;
    public final EditText input;
    public final LinearLayout layout;
    public final float density;

    public ListSendUpdate(float density, MainActivity activity, Button sendButton, EditText editText, LinearLayout layout, TextView update, Continuation continuation, String str) {
        super(2, continuation);
        this.activity = activity;
        this.sendButton = sendButton;
        this.status = str;
        this.statusView = update;
        this.input = editText;
        this.layout = layout;
        this.density = density;
    }

    @Override
    public final Object invoke(Object p, Object p2) {
        CoroutineScope scope = (CoroutineScope) p;
        Continuation completion = (Continuation) p2;
        return ((ListSendUpdate) create(scope, completion)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        ListSendUpdate anon7 = new ListSendUpdate(this.density, activity, sendButton, input, layout, statusView, completion, status);
        return anon7;
    }

    @Override
    public final Object invokeSuspend(Object o) {
        ResultKt.throwOnFailure(o);
        MainActivity owner = this.activity;
        final String statusCodeResult = status;
        // If the activity is no longer active, the views are left untouched.
        if (!owner.isActive()) {
            return Unit.INSTANCE;
        }
        // The button is re-enabled for both outcomes.
        sendButton.setEnabled(true);
        int i2 = R.string.list_sent_failed;
        // A null status shows the failure text and keeps the typed input. Any non-null status
        // clears the input and shows the applied text only for exactly applied, and the queued
        // text for any other value.
        if (statusCodeResult == null) {
            statusView.setText(i2);
        } else {
            input.setText("");
            if (Intrinsics.areEqual(statusCodeResult, "applied")) {
                i2 = R.string.list_sent_applied;
            } else {
                i2 = R.string.list_sent_queued;
            }
            statusView.setText(i2);
        }
        // The status line is shown after its text is set, using the density captured with the
        // views.
        NetUtils.showStatusLine(owner, layout, statusView, density);
        return Unit.INSTANCE;
    }
}

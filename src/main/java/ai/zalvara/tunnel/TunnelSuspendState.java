/*
 * Suspension frame for ThemeUtils.showSupportChat: its fields hold that function's locals across a
 * suspension. invokeSuspend stores the resumed value in result, sets the sign bit of flags, then
 * calls showSupportChat again with null arguments and this frame.
 */
package ai.zalvara.tunnel;

import android.widget.LinearLayout;

import java.io.Serializable;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlin.jvm.internal.Ref;

public final class TunnelSuspendState extends ContinuationImpl {
    public MainActivity activity;
    public String name;

    public LinearLayout layout;
    public Serializable model;

    public Ref.LongRef callback;
    public Serializable state;
    public Ref.IntRef handler;

    public Object result;

    public int flags;

    public TunnelSuspendState(Continuation continuation) {
        super(continuation);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.flags |= Integer.MIN_VALUE;
        return ThemeUtils.showSupportChat(null, null, null, this);
    }
}

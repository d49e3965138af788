package ai.zalvara.tunnel;

import android.widget.LinearLayout;

import java.io.Serializable;

public final class TunnelSuspendState extends h2.b_2 {
    public MainActivity activity;
    public String name;

    public LinearLayout layout;
    public Serializable model;

    public p2.l_2 callback;
    public Serializable state;
    public p2.k_2 handler;

    public Object result;

    public int flags;

    public TunnelSuspendState(f2.d continuation) {
        super(continuation);
    }

    @Override
    public final Object i(Object obj) {
        this.result = obj;
        // Sets the sign bit of flags before re-entering showSupportChat with this saved state.
        this.flags |= Integer.MIN_VALUE;
        return ThemeUtils.showSupportChat(null, null, null, this);
    }
}

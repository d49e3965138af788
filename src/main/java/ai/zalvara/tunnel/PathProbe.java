/*
 * One coroutine class with two jobs chosen by state. Built from MainActivity (state 0), it
 * refreshes account data and returns the loaded parameters. Built from TunnelService (state 1), it
 * measures a download over a url and counts completed measurements in shared preferences. create
 * rebuilds the same mode with a new continuation, and invoke runs that copy right away, the same
 * way for both modes.
 */
package ai.zalvara.tunnel;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;

import kotlin.coroutines.Continuation;
import kotlin.Unit;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlin.ResultKt;
import kotlinx.coroutines.CoroutineScope;

public final class PathProbe extends SuspendLambda implements Function2<Object, Object, Object> {
    public final int state;
    public final ContextWrapper context;
    public final boolean enabled;
    /**
     * Holds the coroutine scope in state 0, set by create, and the url in state 1.
     */
    public Object payload;

    public PathProbe(MainActivity activity, boolean z, Continuation continuation) {
        super(2, continuation);
        this.state = 0;
        this.context = activity;
        this.enabled = z;
    }

    public PathProbe(String url, boolean enabled, TunnelService service, Continuation continuation) {
        super(2, continuation);
        this.state = 1;
        this.payload = url;
        this.enabled = enabled;
        this.context = service;
    }

    @Override
    public final Object invoke(Object p, Object p2) {
        CoroutineScope scope = (CoroutineScope) p;
        Continuation completion = (Continuation) p2;
        switch (state) {
            case 0:
                return ((PathProbe) create(scope, completion)).invokeSuspend(Unit.INSTANCE);
            default:
                return ((PathProbe) create(scope, completion)).invokeSuspend(Unit.INSTANCE);
        }
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        switch (state) {
            case 0:
                PathProbe anon1c = new PathProbe((MainActivity) context, enabled, completion);
                anon1c.payload = value;
                return anon1c;
            default:
                // In state 1 the url comes from this instance and the value passed to create is
                // ignored.
                String pthHost = (String) payload;
                TunnelService service = (TunnelService) context;
                return new PathProbe(pthHost, enabled, service, completion);
        }
    }

    @Override
    public final Object invokeSuspend(Object o) {
        switch (state) {
            case 0:
                ResultKt.throwOnFailure(o);
                CoroutineScope scope = (CoroutineScope) payload;
                MainActivity activity2 = (MainActivity) context;
                try {
                    // A refresh failure is swallowed so the snapshot and the parameter load still
                    // run.
                    AccountStore.loadOrRefresh(activity2, enabled);
                } catch (Throwable t10) {
                    ResultKt.createFailure(t10);
                }
                LaunchRegistry.snapshotForSupport(activity2);
                Object olobject3;
                // A load failure is returned as a Result.Failure instead of being thrown.
                try {
                    olobject3 = AccountStore.loadParams(activity2);
                } catch (Throwable e10) {
                    olobject3 = ResultKt.createFailure(e10);
                }
                return olobject3;
            default:
                ResultKt.throwOnFailure(o);
                String url = (String) payload;
                // The result is returned as given, null included, and the counter below is bumped
                // either way.
                Double result = DirectSpeedProbe.measureRange(url, 16777216, 5000, enabled, 5000);
                Context cCtx = (TunnelService) context;
                SharedPreferences shareprefs = cCtx.getSharedPreferences("tunnel", Context.MODE_PRIVATE);
                int done = shareprefs.getInt("path.measureDone", 0);
                SharedPreferences shareprefs2 = cCtx.getSharedPreferences("tunnel", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = shareprefs2.edit();
                // Counts completed measurements, capped at 3: a stored 2 becomes 3, and a stored 3
                // stays 3.
                int next = done + 1;
                editor.putInt("path.measureDone", next > 3 ? 3 : next).apply();
                return result;
        }
    }
}

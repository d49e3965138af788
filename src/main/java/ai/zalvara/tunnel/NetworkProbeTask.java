package ai.zalvara.tunnel;

import android.net.Network;

import java.net.URL;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Ref;

/**
 * The one-argument functions a control-plane client is handed, chosen by kind: 0 asks whether a
 * host answers (capture: the client), 1 keeps the raw body bytes of an answer (capture: a
 * Ref.ObjectRef), 3 opens a connection bound to a network (capture: the Network).
 */
public final class NetworkProbeTask implements Function1<Object, Object> {
    public final int kind;
    public final Object capture;

    public NetworkProbeTask(int kind, Object capture) {
        this.kind = kind;
        this.capture = capture;
    }

    @Override
    public final Object invoke(Object arg) {
        switch (this.kind) {
            case 0:
                return NetworkProbeTaskKt.isHostUp((ControlPlaneClient) this.capture, (String) arg);
            case 1:
                // Only the last body is kept.
                ((Ref.ObjectRef) this.capture).element = arg;
                return Unit.INSTANCE;
            case 3:
                return NetworkProbeTaskKt.openHttpConnection((Network) this.capture, (URL) arg);
            default:
                throw new IllegalStateException("NetworkProbeTask: no kind " + this.kind);
        }
    }
}

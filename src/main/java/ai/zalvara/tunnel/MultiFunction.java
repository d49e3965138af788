package ai.zalvara.tunnel;

import android.content.Context;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/**
 * One-argument functions selected by id: 6 runs a first-run task off the calling thread, 7 sends
 * one first-run payload (true when delivered), 8 tells whether the disclosure was accepted, 9
 * reads the lab flag, 10 formats a byte as two lowercase hex digits.
 */
public final class MultiFunction implements Function1 {
    public final int id;

    public MultiFunction(int id) {
        this.id = id;
    }

    public final Object call(Object arg) {
        switch (id) {
            case 6: {
                Function0 task = (Function0) arg;
                new Thread(task::invoke, "first-run").start();
                return null;
            }
            case 7:
                // The payload carries the run id; no install token goes with it. Any failure
                // throws, which the sender's caller counts as not delivered.
                ControlPlaneClient.request(ControlPlaneClient.fromBuildConfig(), "POST", "/v1/first-run", null,
                        (String) arg, null, null, 112);
                return Boolean.TRUE;
            case 8:
                return Boolean.TRUE.equals(AccountStore.INSTANCE.ratesConsent((Context) arg));
            case 9:
                return System.getProperty("vseti.lab");
            default:
                return String.format("%02x", (Byte) arg);
        }
    }

    @Override
    public final Object invoke(Object arg) {
        return call(arg);
    }
}

package ai.zalvara.tunnel;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The probe's connection to the tunnel service: the binder it is handed goes into the shared
 * reference, and the latch releases the probe waiting for it.
 */
public final class ProbeResultListener implements ServiceConnection {
    public final AtomicReference binderRef;
    public final CountDownLatch ready;

    public ProbeResultListener(AtomicReference binderRef, CountDownLatch ready) {
        this.binderRef = binderRef;
        this.ready = ready;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        this.binderRef.set(service);
        this.ready.countDown();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
    }
}

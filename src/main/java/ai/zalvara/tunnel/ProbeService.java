package ai.zalvara.tunnel;

import android.app.Service;
import android.content.Intent;
import android.os.BaseBundle;
import android.os.IBinder;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

import kotlin.ResultKt;
import kotlin.io.FilesKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import org.json.JSONObject;

/**
 * Runs one probe per start request on a single background thread, so requests queue and run in
 * arrival order.
 */
public final class ProbeService extends Service {
    public static final int NO_START_ID;
    public final ExecutorService executor = Executors.newSingleThreadExecutor();

    static {
        NO_START_ID = 0;
    }

    @Override
    public final int onStartCommand(Intent intent, int i, int i2) {
        BaseBundle extras;
        // A missing intent, extras, host or resultFile stops only this start id. Returning
        // START_NOT_STICKY (2) keeps the system from restarting the service to redeliver it.
        if (intent == null || (extras = intent.getExtras()) == null) {
            stopSelf(i2);
            return 2;
        }
        String host = extras.getString("host");
        if (host == null) {
            stopSelf(i2);
            return 2;
        }
        // Port defaults to 0 and vantagePort to 80. Absent strings become empty, but road may stay
        // null.
        int i3 = extras.getInt("port", 0);
        String string = extras.getString("hostKey");
        if (string == null) {
            string = "";
        }
        String clientVersion = extras.getString("clientVersion");
        if (clientVersion == null) {
            clientVersion = "";
        }
        String vantageAddress = extras.getString("vantageAddress");
        if (vantageAddress == null) {
            vantageAddress = "";
        }
        int i4 = extras.getInt("vantagePort", 80);
        String resultFile = extras.getString("resultFile");
        if (resultFile == null) {
            stopSelf(i2);
            return 2;
        }
        String road = extras.getString("road");
        AtomicReference atomicReference = new AtomicReference(null);
        CountDownLatch countDownLatch = new CountDownLatch(1);
        ProbeResultListener listener = new ProbeResultListener(atomicReference, countDownLatch);
        // The latch and reference are shared with the listener, and the runner gets the start id
        // so it can stop itself.
        this.executor.execute(new ProbeTask(this, host, i3, string, clientVersion, vantageAddress, i4, atomicReference, resultFile, road, i2, listener, countDownLatch));
        return 2;
    }

    @Override
    public final void onDestroy() {
        // Interrupts a running probe and drops any queued ones.
        this.executor.shutdownNow();
        super.onDestroy();
    }

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }

    // JSON errors propagate unchecked; a failed file write is ignored.
    public static void writeResultFile(String path, Double rate, String host, String transport, Integer bytes) {
        try {
            // ok is true exactly when rate is non-null. Without a rate, rate is written as 0.0,
            // and a null transport or bytes becomes JSON null.
            JSONObject json = new JSONObject().put("ok", rate != null).put("host", host)
                    .put("rate", rate != null ? rate.doubleValue() : 0.0)
                    .put("transport", transport == null ? JSONObject.NULL : transport)
                    .put("bytes", bytes == null ? JSONObject.NULL : bytes);
            try {
                File file = new File(path);
                String text = json.toString();
                Intrinsics.checkNotNullExpressionValue(text, "toString(...)");
                FilesKt.writeText(file, text, Charsets.UTF_8);
                return;
            } catch (Throwable e) {
                ResultKt.createFailure(e);
                return;
            }
        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    /**
     * Throws the given Throwable itself, unwrapped and unchecked. The RuntimeException return type
     * only lets callers write throw.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}

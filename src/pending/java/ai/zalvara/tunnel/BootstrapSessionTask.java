package ai.zalvara.tunnel;

import android.os.Process;
import android.util.Log;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Unit;

public final class BootstrapSessionTask implements Runnable {
    public final int startId;
    public final ProbeService service;
    public final int port;
    public final String host;
    public final String hostKey;
    public final String encodedKey;
    public final int limit;
    public final String resultFile;
    public final String road;
    public final String label;

    public BootstrapSessionTask(ProbeService bootstrapService, int i, String str, int i2, String str2, String str3, int i3, String str4, String str5, String str6) {
        this.service = bootstrapService;
        this.startId = i;
        this.host = str;
        this.port = i2;
        this.hostKey = str2;
        this.encodedKey = str3;
        this.limit = i3;
        this.resultFile = str4;
        this.road = str5;
        this.label = str6;
    }

    @Override
    public final void run() {
        ProbeService bootstrapService;
        String str;
        int i;
        String str2;
        String str3;
        int i2;
        String str4;
        String str5;
        String str6;
        bootstrapService = this.service;
        str = this.host;
        i = this.port;
        str2 = this.hostKey;
        str3 = this.encodedKey;
        i2 = this.limit;
        str4 = this.resultFile;
        str5 = this.road;
        str6 = this.label;
        int i3 = ProbeService.NO_START_ID;
        Object outcome;
        try {
            // Flag parsing runs inside the try, so a parse failure is logged just like a session
            // failure.
            bootstrapService.runSession(new Exit(i, str, str2), RuntimeFlags.parse(str3), i2, str4, str5, str6);
            outcome = Unit.INSTANCE;
        } catch (Throwable e) {
            outcome = ResultKt.createFailure(e);
        }
        Throwable failure = outcome instanceof Result.Failure ? ((Result.Failure) outcome).exception : null;
        // Failures are only logged, with host and port, and never rethrown.
        if (failure != null) {
            Log.w("BootstrapService", "bootstrap session through " + str + ":" + i + " ended: " + failure.getClass().getSimpleName() + ": " + failure.getMessage());
        }
        // Runs on success and failure alike: it stops this start id, then ends the whole process,
        // taking down anything else running in it.
        bootstrapService.stopSelf(this.startId);
        Process.killProcess(Process.myPid());
    }
}

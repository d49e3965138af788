package ai.zalvara.tunnel;

import android.app.ActivityManager;

import java.util.List;

// Reads the process exit records that the system keeps for this app.
public abstract class ExitReasons {

    public static List allExitReasons(android.app.ActivityManager manager) {
        // A null package matches every package of this app's uid; pid 0 and max 0 ask for every
        // record.
        return manager.getHistoricalProcessExitReasons(null, 0, 0);
    }

    public static List exitReasonsFor(android.app.ActivityManager manager, String process) {
        // process is passed as the package name; at most three records come back.
        return manager.getHistoricalProcessExitReasons(process, 0, 3);
    }

}

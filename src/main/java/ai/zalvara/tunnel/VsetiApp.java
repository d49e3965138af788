package ai.zalvara.tunnel;

import android.app.Application;

/** The process start: installs the crash note handler before any screen or service runs. */
public class VsetiApp extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        Thread.setDefaultUncaughtExceptionHandler(new CrashNoteHandler(this, Thread.getDefaultUncaughtExceptionHandler()));
    }
}

package ai.zalvara.tunnel;

import android.app.Application;

import androidx.work.Configuration;

/**
 * The process start: installs the crash note handler before any screen or service runs. It also
 * gives WorkManager its configuration (the notice work), as no initializer is declared for it.
 */
public class VsetiApp extends Application implements Configuration.Provider {
    @Override
    public void onCreate() {
        super.onCreate();
        Thread.setDefaultUncaughtExceptionHandler(new CrashNoteHandler(this, Thread.getDefaultUncaughtExceptionHandler()));
    }

    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }
}

/*
 * Chains an uncaught-exception handler in front of a previously installed one. It builds a note
 * from the throwable and the foreground state, then writes it with commit(), which blocks until
 * the write finishes. The note is therefore stored before the wrapped handler runs, and on Android
 * that handler usually ends the process.
 */
package ai.zalvara.tunnel;

import android.content.Context;
import android.content.SharedPreferences;

import kotlin.ResultKt;
import kotlin.jvm.internal.Intrinsics;

// Stores a crash note in the "tunnel" preferences, then passes the crash on to the previous handler.
public final class CrashNoteHandler implements Thread.UncaughtExceptionHandler {
    public final Context context;
    public final Thread.UncaughtExceptionHandler defaultHandler;

    public CrashNoteHandler(Context context, Thread.UncaughtExceptionHandler defaultHandler) {
        this.context = context;
        this.defaultHandler = defaultHandler;
    }

    @Override // java.lang.Thread.UncaughtExceptionHandler
    public final void uncaughtException(Thread thread, Throwable e) {
        // These checks throw before the try block, so a null thread or throwable never reaches the
        // wrapped handler.
        Intrinsics.checkNotNullParameter(thread, "t");
        Intrinsics.checkNotNullParameter(e, "e");
        try {
            Context context = this.context;
            String note = LaunchRegistry.crashSignature(e, LaunchRegistry.isAppInForeground(context));
            SharedPreferences sharedPreferences = context.getSharedPreferences("tunnel", Context.MODE_PRIVATE);
            Intrinsics.checkNotNullExpressionValue(sharedPreferences, "getSharedPreferences(...)");
            sharedPreferences.edit().putString("crash.note", note).commit();
        } catch (Throwable th) {
            // Any failure while building or saving the note is swallowed, so the crash is still
            // passed on below.
            ResultKt.createFailure(th);
        }
        // Null when no handler was installed before this one; the crash then ends here without
        // further handling.
        Thread.UncaughtExceptionHandler uncaughtExceptionHandler = this.defaultHandler;
        if (uncaughtExceptionHandler != null) {
            uncaughtExceptionHandler.uncaughtException(thread, e);
        }
    }
}

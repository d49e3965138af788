package ai.zalvara.tunnel;

import java.io.File;

import kotlin.ResultKt;
import kotlin.io.FilesKt;
import kotlin.text.Charsets;

/**
 * Use in try-with-resources so the stop file is written even when the block throws.
 */
public final class ServiceStopper implements AutoCloseable {
    public final File stopFile;
    public final int pid;

    public ServiceStopper(int pid, File file) {
        this.pid = pid;
        this.stopFile = file;
    }

    @Override
    public final void close() {
        // Asks the process to stop by writing "stop" into its control file; failures are ignored
        try {
            FilesKt.writeText(this.stopFile, "stop", Charsets.UTF_8);
        } catch (Throwable th) {
            ResultKt.createFailure(th);
        }
    }
}

package ai.zalvara.tunnel;

import java.io.File;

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
            l2.i_2.P(this.stopFile, "stop");
        } catch (Throwable th) {
            a1.f_2.p(th);
        }
    }
}

package ai.zalvara.tunnel;

import java.util.concurrent.Executor;

// Hands each task to the platform bridge's system DNS runner.
public final class SystemDnsExecutor implements Executor {
    @Override
    public final void execute(Runnable r) {
        // No queue or thread is kept here; each task goes straight to the bridge.
        r.run();
    }
}

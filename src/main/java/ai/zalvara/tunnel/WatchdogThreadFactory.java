/*
 * Creates daemon threads named engine-watchdog, so these threads do not keep the JVM alive on
 * their own.
 */
package ai.zalvara.tunnel;

import java.util.concurrent.ThreadFactory;

public final class WatchdogThreadFactory implements ThreadFactory {
    @Override
    public final Thread newThread(Runnable runnable) {
        Thread thread = new Thread(runnable, "engine-watchdog");
        thread.setDaemon(true);
        return thread;
    }
}

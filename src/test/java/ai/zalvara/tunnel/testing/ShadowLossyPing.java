package ai.zalvara.tunnel.testing;

import android.system.Os;
import android.system.OsConstants;
import android.system.StructPollfd;
import java.io.FileDescriptor;
import java.net.InetAddress;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Tests only: a Wi-Fi link that loses pings. Robolectric has no sockets behind android.system.Os; here
 * a ping socket answers only every second echo request sent on it, as a lossy gateway would.
 */
@Implements(Os.class)
public class ShadowLossyPing {
    private static final Deque<byte[]> replies = new ArrayDeque<>();
    private static int sent;

    @Implementation
    protected static FileDescriptor socket(int domain, int type, int protocol) {
        return new FileDescriptor();
    }

    @Implementation
    protected static int sendto(FileDescriptor fd, byte[] bytes, int offset, int count, int flags, InetAddress to, int port) {
        synchronized (replies) {
            if (sent++ % 2 == 0) {
                byte[] reply = Arrays.copyOfRange(bytes, offset, offset + count);
                // An echo reply (type 0) with the request's sequence.
                reply[0] = 0;
                replies.add(reply);
            }
        }
        return count;
    }

    @Implementation
    protected static int poll(StructPollfd[] fds, int timeoutMs) throws InterruptedException {
        synchronized (replies) {
            if (!replies.isEmpty()) {
                fds[0].revents = (short) OsConstants.POLLIN;
                return 1;
            }
        }
        Thread.sleep(timeoutMs);
        return 0;
    }

    @Implementation
    protected static int read(FileDescriptor fd, byte[] bytes, int offset, int count) {
        byte[] reply;
        synchronized (replies) {
            reply = replies.poll();
        }
        if (reply == null) return 0;
        System.arraycopy(reply, 0, bytes, offset, reply.length);
        return reply.length;
    }
}

/*
 * Lets a thread blocked on the shared latch wait for an asynchronous DnsResolver query. After the
 * latch opens, that thread reads the shared reference, and a null value there means the query
 * failed.
 */
package ai.zalvara.tunnel;

import android.net.DnsResolver;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import kotlin.jvm.internal.Intrinsics;

// Stores the raw DNS answer and releases the waiting latch; errors only release the latch.
public final class DnsAnswerCallback implements DnsResolver.Callback<byte[]> {
    public final AtomicReference<byte[]> result;
    public final CountDownLatch latch;

    public DnsAnswerCallback(AtomicReference<byte[]> result, CountDownLatch latch) {
        this.result = result;
        this.latch = latch;
    }

    public final void onAnswer(byte[] a, int rcode) {
        Intrinsics.checkNotNullParameter(a, "a");
        // The answer is stored whatever rcode says, so a non-zero response code still looks like a
        // success to the reader.
        this.result.set(a);
        this.latch.countDown();
    }

    public final void onError(DnsResolver.DnsException e) {
        Intrinsics.checkNotNullParameter(e, "e");
        this.latch.countDown();
    }
}

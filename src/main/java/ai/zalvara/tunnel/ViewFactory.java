/*
 * Stateless static helpers. Each hash helper adds a value's hash to a base and multiplies by a
 * prime. The string helpers concatenate their arguments, and releaseResource chooses a release
 * call from the object's runtime type.
 */
package ai.zalvara.tunnel;

import android.content.res.TypedArray;
import android.media.MediaDrm;
import android.media.MediaMetadataRetriever;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;

/**
 * Static helpers for hash sums, string building and resource release.
 */
public abstract class ViewFactory {
    public static int hashCombine(int value, int base, int prime) {
        // Integer.hashCode(v) is v itself; value 5, base 0 and prime 31 give (5 + 0) * 31 = 155.
        return (Integer.hashCode(value) + base) * prime;
    }

    public static int hashCombineString(int base, int prime, String value) {
        // Here the string comes last among the parameters, and a null value throws
        // NullPointerException.
        return (value.hashCode() + base) * prime;
    }

    public static int hashCombineLong(long value, int base, int prime) {
        // Long.hashCode XORs the high and low 32-bit halves, so 1L hashes to 1; value 1, base 2
        // and prime 31 give 93.
        return (Long.hashCode(value) + base) * prime;
    }

    public static void appendFourParts(StringBuilder builder, String first, String second, String third, String fourth) {
        builder.append(first);
        builder.append(second);
        builder.append(third);
        builder.append(fourth);
    }

    public static String concatStrings(String prefix, String middle) {
        return prefix + middle;
    }

    public static String joinThreeStrings(String prefix, String middle, String suffix) {
        return new StringBuilder(prefix).append(middle).append(suffix).toString();
    }

    public static String concatIntAfter(int value, String suffix) {
        // Despite the parameter names, suffix is written first: (7, "=") gives "=7".
        return new StringBuilder(suffix).append(value).toString();
    }

    public static String concatIntBetween(int prefixId, String prefix, String suffix) {
        // The int goes between the two strings: (3, "a", "b") gives "a3b".
        return new StringBuilder(prefix).append(prefixId).append(suffix).toString();
    }

    // Closes, shuts down or releases the given resource; an executor is awaited until it terminates.
    public static void releaseResource(Object resource) throws Exception {
        // AutoCloseable is tested first, so any object that also matches a later type is closed
        // through close() instead.
        if (resource instanceof AutoCloseable) {
            ((AutoCloseable) resource).close();
        } else if (resource instanceof ExecutorService) {
            ExecutorService executorService = (ExecutorService) resource;
            // The common pool is shared by the whole process and is never shut down here.
            if (executorService != ForkJoinPool.commonPool()) {
                boolean terminated = executorService.isTerminated();
                if (!terminated) {
                    executorService.shutdown();
                    boolean interrupted = false;
                    do {
                        try {
                            // The wait repeats in one-day slices and ends only once the executor
                            // reports termination.
                            terminated = executorService.awaitTermination(1, TimeUnit.DAYS);
                            continue;
                        } catch (InterruptedException e) {
                            if (!interrupted) {
                                // On the first interrupt, running tasks are cancelled with
                                // shutdownNow and the wait continues. Later interrupts are
                                // absorbed.
                                executorService.shutdownNow();
                                interrupted = true;
                                continue;
                            } else {
                                continue;
                            }
                        }
                    } while (!terminated);
                    if (interrupted) {
                        // The catch cleared the thread's interrupt status, so it is set again for
                        // callers to see.
                        Thread.currentThread().interrupt();
                    }
                }
            }
        } else if (resource instanceof TypedArray) {
            ((TypedArray) resource).recycle();
        } else if (resource instanceof MediaMetadataRetriever) {
            ((MediaMetadataRetriever) resource).release();
        } else if (resource instanceof MediaDrm) {
            ((MediaDrm) resource).release();
        } else {
            // Any other type, and null, which matches no instanceof test, ends here.
            throw new IllegalArgumentException();
        }
    }

    /**
     * Mutates receiver by appending left and then right, and returns the builder's whole content,
     * not just the two added parts.
     */
    public static String appendTwoAndBuild(StringBuilder receiver, String left, String right) {
        receiver.append(left);
        receiver.append(right);
        return receiver.toString();
    }

    public static String addThreeStrings(String first, String second, String third) {
        return first + second + third;
    }
}

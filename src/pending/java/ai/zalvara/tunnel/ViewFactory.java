/*
 * Adds more static helpers to the same kind of set: FIPS checks, integer size sums, a
 * null-parameter check, and builders for views owned by the activity. It also has name lookups for
 * integer network-type and work-state codes. No helper keeps state. Results depend only on the
 * arguments, except the FIPS checks, which also read FipsSupport's mode and whether Conscrypt can
 * be loaded.
 */
package ai.zalvara.tunnel;

import android.content.res.TypedArray;
import android.media.MediaDrm;
import android.media.MediaMetadataRetriever;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.crypto.tink.shaded.protobuf.o_2;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;

import k1.FipsSupport;
import util.Intrinsics;

public abstract class ViewFactory {
    public static final boolean isFipsDisabled(int api) {
        // True whenever FipsSupport is not in FIPS-only mode.
        return !FipsSupport.isFipsOnly();
    }

    // Outside FIPS-only mode everything is allowed; inside it, Conscrypt must be a BoringSSL FIPS build.
    public static final boolean isFipsApproved(int api) {
        boolean approved = true;
        if (FipsSupport.isFipsOnly()) {
            Boolean r;
            try {
                // Reflection lets this code run whether or not Conscrypt is present. The static
                // method is invoked with a null receiver and no arguments.
                r = (Boolean) Class.forName("org.conscrypt.Conscrypt").getMethod("isBoringSslFIPSBuild", new Class[0]).invoke(null, new Object[0]);
            } catch (Exception e) {
                FipsSupport.logger.info("Conscrypt is not available or does not support checking for FIPS build.");
                // Any failure, such as a missing class, a missing method or a failing call, counts
                // as not a FIPS build, so FIPS-only mode then reports false.
                r = Boolean.FALSE;
            }
            if (!r.booleanValue()) {
                approved = false;
            }
        }
        return approved;
    }

    public static final boolean isUnmeteredNetworkType(int type) {
        // Codes 3, 4 and 6 are the ones that networkTypeName below names UNMETERED, NOT_ROAMING
        // and TEMPORARILY_UNMETERED.
        return type == 3 || type == 4 || type == 6;
    }

    public static int hashCombine(int value, int base, int prime) {
        return (Integer.hashCode(value) + base) * prime;
    }

    public static int sumVarintSize(int length, int prefixSize, int lengthVarintSize, int tagSize) {
        return o_2.V(length) + prefixSize + tagSize + lengthVarintSize;
    }

    public static int hashCombineString(int base, int prime, String value) {
        return (value.hashCode() + base) * prime;
    }

    public static int sumUnsignedVarintSize(int value, int prefixSize, int tagSize) {
        return o_2.U(value) + prefixSize + tagSize;
    }

    public static int hashCombineLong(long value, int base, int prime) {
        return (Long.hashCode(value) + base) * prime;
    }

    public static long mixLongs(long a, long b, long c, long d) {
        // Example: (2, 3, 4, 5) gives 2*3 + 4 + 5 = 15, and the product wraps on overflow.
        return (a * b) + c + d;
    }

    public static void throwIfNotNull(Object obj) {
        // Null passes silently, and any non-null argument throws ClassCastException.
        if (obj != null) {
            throw new ClassCastException();
        }
    }

    public static StringBuilder newBuilderWithParts(int age, String prefix, String suffix) {
        // (5, "age ", "s") returns a builder holding "age 5s" that is still open for more appends.
        return new StringBuilder(prefix).append(age).append(suffix);
    }

    // Throws an NPE naming the first caller frame outside Intrinsics when paramId is 0.
    public static void checkNotNullParam(int paramId, String message) {
        // Only 0 throws; any other paramId returns at once.
        if (paramId == 0) {
            StackTraceElement[] stack = Thread.currentThread().getStackTrace();
            String className = Intrinsics.class.getName();
            int ip = 0;
            // The first loop skips frames until Intrinsics appears, and the next loop skips all of
            // its frames. That leaves ste at the first frame below Intrinsics, the one the message
            // names.
            while (!stack[ip].getClassName().equals(className)) {
                ip++;
            }
            while (stack[ip].getClassName().equals(className)) {
                ip++;
            }
            StackTraceElement ste = stack[ip];
            String message2 = "Parameter specified as non-null is null: method " + ste.getClassName() + "." + ste.getMethodName() + ", parameter " + message;
            NullPointerException exception = new NullPointerException(message2);
            Intrinsics.sanitizeStackTrace(exception, Intrinsics.class.getName());
            throw exception;
        }
    }

    public static void addConcatenated(String prefix, String middle, String suffix, ArrayList target) {
        // Exactly one joined string is added, so the list grows by one element.
        target.add(new StringBuilder(prefix).append(middle).append(suffix).toString());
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

    public static String buildFourPartString(int prefixId, int middleId, String prefix, String suffix) {
        // The output order is prefix, prefixId, suffix, middleId: (1, 2, "a", "b") gives "a1b2".
        return new StringBuilder(prefix).append(prefixId).append(suffix).append(middleId).toString();
    }

    public static String concatIntAfter(int value, String suffix) {
        // suffix is written before value: (3, "!") gives "!3".
        return new StringBuilder(suffix).append(value).toString();
    }

    public static String concatIntBetween(int prefixId, String prefix, String suffix) {
        // (3, "a", "b") gives "a3b".
        return new StringBuilder(prefix).append(prefixId).append(suffix).toString();
    }

    // Closes, shuts down or releases the given resource; an executor is awaited until it terminates.
    public static void releaseResource(Object resource) throws Exception {
        if (resource instanceof AutoCloseable) {
            ((AutoCloseable) resource).close();
        } else if (resource instanceof ExecutorService) {
            ExecutorService executorService = (ExecutorService) resource;
            // The shared common pool is left running.
            if (executorService != ForkJoinPool.commonPool()) {
                boolean terminated = executorService.isTerminated();
                if (!terminated) {
                    executorService.shutdown();
                    boolean interrupted = false;
                    do {
                        try {
                            // The wait loops in one-day slices until the executor terminates.
                            terminated = executorService.awaitTermination(1, TimeUnit.DAYS);
                            continue;
                        } catch (InterruptedException e) {
                            if (!interrupted) {
                                // The first interrupt cancels running tasks and the wait
                                // continues. Repeated interrupts are absorbed.
                                executorService.shutdownNow();
                                interrupted = true;
                                continue;
                            } else {
                                continue;
                            }
                        }
                    } while (!terminated);
                    if (interrupted) {
                        // Sets the interrupt status again, since the catch cleared it.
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
            // Unsupported types, and null, throw here.
            throw new IllegalArgumentException();
        }
    }

    public static String appendTwoAndBuild(StringBuilder receiver, String left, String right) {
        receiver.append(left);
        receiver.append(right);
        // Returns all of receiver's content after appending left and right.
        return receiver.toString();
    }

    public static String addThreeStrings(String first, String second, String third) {
        return first + second + third;
    }

    public static LinearLayout createLinearLayout(MainActivity activity, int orientation) {
        // The activity serves as the view's Context. Orientation is LinearLayout.HORIZONTAL (0) or
        // VERTICAL (1).
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(orientation);
        return layout;
    }

    public static TextView createTextView(MainActivity activity, float sizeSp) {
        TextView view = new TextView(activity);
        // setTextSize(float) reads the value in scaled pixels (sp), so the text follows the user's
        // font-size setting.
        view.setTextSize(sizeSp);
        return view;
    }

    public static String networkTypeName(int state) {
        // Codes 1 to 6 map to constraint names. Any other code, including 0, yields the
        // four-letter string "null", not a null reference.
        switch (state) {
            case 1:
                return "NOT_REQUIRED";
            case 2:
                return "CONNECTED";
            case 3:
                return "UNMETERED";
            case 4:
                return "NOT_ROAMING";
            case 5:
                return "METERED";
            case 6:
                return "TEMPORARILY_UNMETERED";
            default:
                return "null";
        }
    }

    public static String workStateName(int state) {
        // Same scheme as above: codes 1 to 6 give a state name, and any other code gives the
        // string "null".
        switch (state) {
            case 1:
                return "ENQUEUED";
            case 2:
                return "RUNNING";
            case 3:
                return "SUCCEEDED";
            case 4:
                return "FAILED";
            case 5:
                return "BLOCKED";
            case 6:
                return "CANCELLED";
            default:
                return "null";
        }
    }
}

/*
 * Static wrappers that each forward one call to a platform builder, either
 * PrecomputedText.Params.Builder or JobInfo.Builder. Callers can reach these calls through this
 * one class.
 */
package ai.zalvara.tunnel;

public abstract class JobAndTextHelpers {
    public static android.text.PrecomputedText.Params.Builder newParamsBuilder(android.text.TextPaint textPaint) {
        return new android.text.PrecomputedText.Params.Builder(textPaint);
    }

    public static void makeImportantWhileForeground(android.app.job.JobInfo.Builder builder) {
        builder.setImportantWhileForeground(true);
    }

    public static void requireNetwork(android.app.job.JobInfo.Builder builder, android.net.NetworkRequest networkRequest) {
        // The job will wait for a network that matches the given NetworkRequest.
        builder.setRequiredNetwork(networkRequest);
    }

    public static void buildParams(android.text.PrecomputedText.Params.Builder builder) {
        // The built Params object is not returned to the caller.
        builder.build();
    }
}

/*
 * Thin static wrappers over WindowInsets.Builder and DnsResolver, giving callers one place to
 * build insets and send a raw DNS query on a chosen network.
 */
package ai.zalvara.tunnel;

import android.graphics.Insets;
import android.net.DnsResolver;
import android.net.Network;
import android.view.WindowInsets;

public abstract class PlatformHelper {

    public static WindowInsets.Builder createInsetsBuilder() {
        return new WindowInsets.Builder();
    }

    public static WindowInsets.Builder createInsetsBuilderFrom(WindowInsets insets) {
        return new WindowInsets.Builder(insets);
    }

    @SuppressWarnings("deprecation")
    public static void setSystemInsets(WindowInsets.Builder builder, Insets insets) {
        // setSystemWindowInsets is deprecated since API 30, hence the suppression.
        builder.setSystemWindowInsets(insets);
    }

    public static void setStableInsets(WindowInsets.Builder builder, Insets insets) {
        builder.setStableInsets(insets);
    }

    public static void queryDns(DnsResolver resolver, Network network,
                                byte[] query, SystemDnsExecutor executor,
                                DnsResolver.Callback<byte[]> callback) {
        // Answers and errors reach callback through executor; the null CancellationSignal means
        // the query cannot be cancelled from here.
        resolver.rawQuery(network, query, /* FLAG_EMPTY */ 0, executor, null, callback);
    }
}

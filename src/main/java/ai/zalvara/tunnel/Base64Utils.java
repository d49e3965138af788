package ai.zalvara.tunnel;

import kotlin.io.encoding.Base64;
import kotlin.jvm.internal.Intrinsics;

public abstract class Base64Utils {
    /**
     * Standard alphabet with optional padding, a URL-safe variant of it, and URL-safe without
     * padding.
     */
    public static final Base64 presentCodec = Base64.Default.withPadding(Base64.PaddingOption.PRESENT_OPTIONAL);
    public static final Base64 presentFallbackCodec = Base64.Default.getUrlSafe().withPadding(Base64.PaddingOption.PRESENT_OPTIONAL);
    public static final Base64 absentCodec = Base64.Default.getUrlSafe().withPadding(Base64.PaddingOption.ABSENT);

    public static String encodeBytes(byte[] bytes) {
        Intrinsics.checkNotNullParameter(bytes, "bytes");
        // Encodes with the standard alphabet and its default padding, not with presentCodec.
        return Base64.Default.encode(bytes, 0, bytes.length);
    }
}

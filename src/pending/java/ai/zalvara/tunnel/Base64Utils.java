package ai.zalvara.tunnel;

import encoding.Base64Url;
import encoding.PaddingOption;
import util.Intrinsics;

public abstract class Base64Utils {
    /**
     * Standard alphabet with optional padding, a URL-safe variant of it, and URL-safe without
     * padding.
     */
    public static final Base64Url presentCodec = Base64Url.STANDARD.withPadding(PaddingOption.PRESENT_OPTIONAL);
    public static final Base64Url presentFallbackCodec = Base64Url.URL_SAFE.withPadding(PaddingOption.PRESENT_OPTIONAL);
    public static final Base64Url absentCodec = Base64Url.URL_SAFE.withPadding(PaddingOption.ABSENT);

    public static String encodeBytes(byte[] bytes) {
        Intrinsics.checkNotNullParameter(bytes, "bytes");
        // Encodes with the standard alphabet and its default padding, not with presentCodec.
        return Base64Url.encode(Base64Url.STANDARD, bytes);
    }
}

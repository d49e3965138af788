/*
 * Signs a nonce string with an identity's seed: the nonce is encoded as US-ASCII bytes and passed
 * with the seed to NetUtils.sign, whose result is returned as the function value.
 */
package ai.zalvara.tunnel;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;

public final class NonceSigner implements Function1 {
    public final Identity secret;
    /**
     * Picks a switch branch; every value signs the nonce the same way.
     */
    public final int variant;

    public NonceSigner(Identity identity, int i) {
        this.variant = i;
        this.secret = identity;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.variant) {
            case 0:
                String str = (String) obj;
                Intrinsics.checkNotNullParameter(str, "nonce");
                // Characters outside ASCII are replaced by the charset's replacement byte, so two
                // different nonces can produce the same bytes.
                byte[] bytes = str.getBytes(Charsets.US_ASCII);
                Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
                return NetUtils.sign(this.secret.seed, bytes);
            default:
                String str2 = (String) obj;
                Intrinsics.checkNotNullParameter(str2, "nonce");
                byte[] bytes2 = str2.getBytes(Charsets.US_ASCII);
                Intrinsics.checkNotNullExpressionValue(bytes2, "getBytes(...)");
                return NetUtils.sign(this.secret.seed, bytes2);
        }
    }
}

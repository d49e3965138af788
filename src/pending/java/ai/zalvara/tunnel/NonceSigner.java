package ai.zalvara.tunnel;

import functions.Function1;
import text.AppCharsets;
import util.Intrinsics;

/**
 * Both variant branches do the same thing. They sign the nonce's ASCII bytes with the identity's
 * seed, and the Base64Url nonce is already ASCII.
 */
public final class NonceSigner implements Function1 {
    public final Identity secret;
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
                Intrinsics.checkNotNullParam(str, "nonce");
                byte[] bytes = str.getBytes(AppCharsets.ASCII);
                Intrinsics.checkNotNullValue(bytes, "getBytes(...)");
                return NetUtils.sign(this.secret.seed, bytes);
            default:
                String str2 = (String) obj;
                Intrinsics.checkNotNullParam(str2, "nonce");
                byte[] bytes2 = str2.getBytes(AppCharsets.ASCII);
                Intrinsics.checkNotNullValue(bytes2, "getBytes(...)");
                return NetUtils.sign(this.secret.seed, bytes2);
        }
    }
}

package ai.zalvara.tunnel;

import java.nio.charset.Charset;

import com.google.crypto.tink.subtle.Ed25519Verify;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.collections.ArraysKt;
import kotlin.text.Charsets;

/// Opens a signed envelope of the form {"payload":...,"sig":"..."}. The payload must be
/// the first member and the signature the last one; the signature covers the payload
/// bytes exactly as they appear in the envelope.
public abstract class SignedEnvelope {
	public static final byte[] payloadPrefix;
	public static final byte[] sigPrefix;

	static {
		Charset charset = Charsets.US_ASCII;
		payloadPrefix = "{\"payload\":".getBytes(charset);
		sigPrefix = ",\"sig\":\"".getBytes(charset);
	}

	/// Returns the verified payload JSON; throws [TunnelException] on any structural
	/// violation or a failed signature check.
	public static String openEnvelope(byte[] signed, byte[] publicKey)
			throws TunnelException {
		// The shortest accepted input is both prefixes plus the closing quote and brace. Anything
		// shorter cannot hold a payload and a signature.
		if (signed.length < payloadPrefix.length + sigPrefix.length + 2) {
			throw new TunnelException("envelope: too short");
		}
		prefixCheck: {
			if (signed.length >= payloadPrefix.length) {
				boolean verified = false;
				for (int i = 0; i < payloadPrefix.length; i++) {
					if (signed[i] != payloadPrefix[i]) {
						break prefixCheck;
					}
				}
				// scan backwards for the last occurrence of the sig prefix
				int sigPos = signed.length - sigPrefix.length;
				// Taking the last match lets the payload itself contain the sig prefix bytes, for
				// example inside a string value, without cutting the payload short.
				scan: while (true) {
					if (-1 >= sigPos) {
						sigPos = -1;
						break;
					}
					for (int j = 0; j < sigPrefix.length; j++) {
						if (signed[sigPos + j] != sigPrefix[j]) {
							sigPos--;
							continue scan;
						}
					}
					break;
				}
				// Also rejects sigPos -1 (no match) and a match that overlaps the payload prefix.
				if (sigPos < payloadPrefix.length) {
					throw new TunnelException("envelope: no sig");
				}
				// the envelope must end with '"' followed by '}'
				if (signed[signed.length - 2] != 34 || signed[signed.length - 1] != 125) {
					throw new TunnelException("envelope: does not end with the sig member");
				}
				byte[] payload = ArraysKt.copyOfRange(signed, payloadPrefix.length, sigPos);
				int sigStart = sigPos + sigPrefix.length;
				int sigEnd = signed.length - 2;
				// An envelope ending ,"sig":"} passes the end check using the prefix's own quote.
				// Here sigEnd is one below sigStart, so it is rejected.
				if (sigEnd <= sigStart) {
					throw new TunnelException("envelope: empty sig");
				}
				String sigText = new String(signed, sigStart, sigEnd - sigStart, Charsets.US_ASCII);
				Object decoded;
				try {
					decoded = Base64Utils.presentFallbackCodec.decode(sigText, 0, sigText.length());
				} catch (Throwable t) {
					decoded = ResultKt.createFailure(t);
				}
				if (decoded instanceof Result.Failure) {
					throw new TunnelException("envelope: sig is not base64url");
				}
				byte[] sig = (byte[]) decoded;
				verify: {
					Object outcome;
					try {
						// only a 32-byte key and a 64-byte signature are accepted
						if (publicKey.length != 32 || sig.length != 64) {
							// Leaving the block early keeps verified false, so a key or signature
							// of the wrong length is reported as a bad signature.
							break verify;
						}
						// verify throws on a signature that does not match
						new Ed25519Verify(publicKey).verify(sig, payload);
						outcome = Boolean.TRUE;
					} catch (Throwable t) {
						outcome = ResultKt.createFailure(t);
					}
					Boolean failed = Boolean.FALSE;
					verified = (Boolean) (outcome instanceof Result.Failure ? failed : outcome);
				}
				if (!verified) {
					throw new TunnelException("envelope: bad signature");
				}
				return new String(payload, Charsets.UTF_8);
			}
		}
		// Reached only when the leading bytes differ from the payload prefix, since the length
		// check above already guarantees enough bytes.
		throw new TunnelException("envelope: payload must be the first member");
	}
}

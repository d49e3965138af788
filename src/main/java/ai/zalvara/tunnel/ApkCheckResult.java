package ai.zalvara.tunnel;

/**
 * Outcome of checking a staged installer APK.
 */
public enum ApkCheckResult {
    /**
     * Declaration order fixes ordinals, from OK at 0 to WRONG_SIGNER at 4.
     */
    OK, TRUNCATED, WRONG_PACKAGE, DOWNGRADE, WRONG_SIGNER
}

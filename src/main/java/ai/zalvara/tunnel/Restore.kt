package ai.zalvara.tunnel

/**
 * What a boot restore does with the stored consent.
 */
object Restore {

    /**
     * Start only when the tunnel was meant to be on and VPN consent is still held.
     */
    fun shouldStart(intendedOn: Boolean, hasConsent: Boolean): Boolean = intendedOn && hasConsent
}

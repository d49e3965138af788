package ai.zalvara.tunnel

/**
 * What the tunnel is, judged from independent signals so that no single one
 * can make it read as ONLINE on its own.
 */
enum class TunnelState {
    OFF,
    CONNECTING,
    CHECKING,
    ONLINE,
    WRONG_PLACE,
    NO_ANSWER,
    /** We have asked the tunnel to go and are still waiting for it to. */
    DISCONNECTING,
    FAILED;

    /** The colour every surface uses, so they cannot drift apart. */
    val colour: Int
        get() = when (this) {
            // A solid green, so the on state is unmistakable in light and dark.
            ONLINE -> GREEN
            // Attention, not alarm: the state is still changing.
            CONNECTING, CHECKING, DISCONNECTING -> AMBER
            WRONG_PLACE, NO_ANSWER, FAILED -> RED
            OFF -> GREY
        }

    /** Whether surfaces should prompt the user to tap; only when off. */
    val showsTapPrompt: Boolean
        get() = this == OFF

    /** Only ONLINE counts as verified. */
    val isVerified: Boolean
        get() = this == ONLINE

    @Suppress("ktlint")
    companion object {
        val GREEN = 0xFF2FA84F.toInt()
        val AMBER = 0xFFE6A32D.toInt()
        val RED = 0xFFC74538.toInt()
        val GREY = 0xFF565B5E.toInt()
        /**
         * A countdown is only worth redrawing if it changes the second on
         * screen; a redraw rate finer than a visible second is pure cost.
         */
        private const val SOONEST_REDRAW_MS = 1_000L

        /**
         * Clamps to [SOONEST_REDRAW_MS, window]: 300 becomes 1_000, -5_000 becomes 1_000, and
         * 80_000 with a 60_000 window becomes 60_000. A deadline already passed still schedules
         * one redraw a second out.
         */
        private fun bounded(remaining: Long, window: Long): Long =
            remaining.coerceAtMost(window).coerceAtLeast(SOONEST_REDRAW_MS)

        /**
         * Combines the session, the [link] reading, the [vantage] check and
         * the last [error] into the one state every surface shows. STARTING
         * and STOPPING are the service's own word and override the link.
         */
        fun of(
            session: Session,
            link: LinkReading,
            vantage: VantageCheck,
            error: String? = null,
        ): TunnelState = when (session) {
            Session.STOPPING -> DISCONNECTING
            Session.STARTING -> CONNECTING
            // An error left by the last attempt means it failed rather than
            // was switched off.
            Session.OFF -> if (error != null) FAILED else OFF
            Session.RUNNING -> when {
                // Checked BEFORE the link: a wrong network can pass a good
                // handshake straight through, and calling that ONLINE is the
                // lie this type exists to prevent (see VantageCheck).
                vantage.ours == false -> WRONG_PLACE
                // Only an up reading of true makes ONLINE.
                link.up == true -> ONLINE
                // No answer once the link reading's grace has expired.
                link.graceExpired -> NO_ANSWER
                else -> CHECKING
            }
        }
    }

    /** The label a status pill shows. OFF and FAILED say so instead of a dash. */
    val label: Int
        get() = when (this) {
            ONLINE -> R.string.state_on
            CONNECTING, CHECKING -> R.string.state_starting
            DISCONNECTING -> R.string.state_stopping
            WRONG_PLACE, NO_ANSWER, FAILED -> R.string.state_failed
            OFF -> R.string.state_off
        }

    /**
     * The label on the control the user presses. Settled states keep their
     * [label]; changing states ask the user to wait.
     */
    val buttonLabel: Int
        get() = when (this) {
            ONLINE, WRONG_PLACE, NO_ANSWER, FAILED -> label
            // While a session is changing there is nothing useful to show.
            CONNECTING, CHECKING -> R.string.state_wait
            DISCONNECTING -> R.string.state_off
            // Says what the control DOES, not what the client is.
            OFF -> R.string.state_go_online
        }

    /** More on the state when [label] alone is not enough. 0 for states
     *  whose single word already is the whole answer. */
    val detail: Int
        get() = when (this) {
            ONLINE -> R.string.working
            CONNECTING -> R.string.connecting_detail
            CHECKING -> R.string.checking
            // 0 means no detail line; callers must check for it before resolving a string.
            DISCONNECTING -> 0
            OFF -> 0
            WRONG_PLACE -> R.string.wrong_place
            NO_ANSWER -> R.string.unconfirmed
            FAILED -> R.string.failed_detail
        }
    /** The line in the foreground notification; every state says what the
     *  tunnel is doing. */
    val notification: Int
        get() = when (this) {
            ONLINE -> R.string.notif_on
            CONNECTING, CHECKING -> R.string.connecting_detail
            DISCONNECTING -> R.string.state_stopping
            WRONG_PLACE -> R.string.wrong_place
            NO_ANSWER -> R.string.unconfirmed
            FAILED -> R.string.failed_detail
            OFF -> R.string.state_off
        }
    /**
     * How long until what a surface shows for this state changes with no
     * caller involved, so it need not be asked again before then.
     *
     * Null for every state whose display does not decay.
     */
    fun expiresIn(
        linkAgeSeconds: Long?,
        sessionAgeMs: Long?,
        sinceLinkWasUpMs: Long?,
        graceMs: Long,
    ): Long? = when (this) {
        // Without a session age there is nothing to count down from, so no refresh is scheduled.
        CHECKING -> sessionAgeMs?.let {
            // Whichever of the session and the last link-up leaves the most
            // grace decides when the state next changes.
            val remaining = if (sinceLinkWasUpMs == null) graceMs - it else maxOf(graceMs - it, graceMs - sinceLinkWasUpMs)
            bounded(remaining, graceMs)
        }
        // ONLINE is redrawn as the link reading ages past 15 s: written 5 s ago leaves 10_000 ms,
        // and 20 s ago leaves 1_000 after clamping.
        ONLINE -> linkAgeSeconds?.let { bounded(15_000L - it * 1000, 15_000L) }
        else -> null
    }
}

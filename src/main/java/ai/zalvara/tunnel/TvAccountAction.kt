package ai.zalvara.tunnel

/** A TV-side request on the account, run by AccountStore.performTvAction. */
sealed class TvAccountAction {
    /** Ask for a pair code the phone enters (POST /v1/tv/pair-code with the install [token]). */
    data class StartPair(val token: String) : TvAccountAction()
}

package ai.zalvara.tunnel

/**
 * Excludes packages from the tunnel and leaves the caller a *verified* list:
 * only the packages whose exclusion succeeded. Blank names and [self] are
 * skipped.
 *
 * [exclude] is injected so the whole of the decision is testable in a JVM,
 * where there is no VpnService to call.
 */
object TunExclusions {

    /**
     * @param exclude called once per package; a throw drops that package
     *   from the result instead of failing the whole call.
     * @return the packages that were actually excluded.
     */
    fun apply(
        packages: List<String>,
        self: String,
        exclude: (String) -> Unit,
    ): List<String> = packages.filter { pkg ->
        !pkg.isBlank() && pkg != self &&
            runCatching { exclude(pkg) }
                .isSuccess
    }
}

package ai.zalvara.tunnel

import ai.zalvara.vseti.R
import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.util.Log
import kotlin.jvm.internal.Ref
import org.json.JSONObject
import java.util.concurrent.atomic.AtomicInteger

/**
 * The account's provisioning state: the parameter set, the catalogue (the routed set) and the
 * install token, fetched from the control plane and kept in the identity preferences.
 * The catalogue is validated because an empty routed set is what openTun reads as *no
 * selection*, which is a default route, which is the whole device.
 */
object AccountStore {
    /**
     * Bumped when the account is deleted; a fetch compares it after the network call and drops an
     * answer that arrived after the deletion.
     */
    @JvmField
    val accountGeneration = AtomicInteger(0)

    /**
     * Runs [ask] over a request bound to the network underneath the tunnel and falls back to
     * [tunnelRequest] when there is no such network or the bound ask fails without an answer
     * from the control plane.
     */
    fun askPreferringNetwork(context: Context, what: String, tunnelRequest: ControlPlaneClient, token: String, ask: (ControlPlaneClient, String) -> Any?): String {
        // The bound request is built only when a network underneath the tunnel is found; without
        // one the ask goes straight through the tunnel.
        val network = AppUtils.activeNetwork(context)
        val offTunnel = if (network != null) {
            ControlPlaneClient(
                BuildConfig.CONTROL_PLANE_BASE_URL.trimEnd('/'),
                Base64Utils.presentCodec.decode(BuildConfig.CONTROL_PLANE_PUBLIC_KEY),
                NetworkProbeTask(3, network), null, null, null, 56,
            )
        } else {
            null
        }
        if (offTunnel != null) {
            try {
                // The answer of [ask] is cast to String, so an ask that returns anything else
                // fails here and is retried through the tunnel.
                return ask(offTunnel, token) as String
            } catch (refusal: CodedException) {
                // A refusal from the control plane is passed on, not asked again through the tunnel.
                throw refusal
            } catch (e: Throwable) {
                Log.w(
                    "Provisioning",
                    "$what: off-tunnel ask failed; trying through the tunnel",
                    e,
                )
            }
        } else {
            Log.w(
                "Provisioning",
                "$what: no network underneath the tunnel to bind to; asking through it",
            )
        }
        // Reached after a failed bound ask or with no network; a failure here, refusal or not,
        // goes to the caller.
        return ask(tunnelRequest, token) as String
    }

    /** The stored catalogue, or null when none is stored or it is unreadable. */
    fun loadCatalogue(context: Context): ServiceCatalogue? = runCatching {
        val prefs = DeviceKeys.identityPrefs(context)
        // No stored catalogue returns null without logging; only a parse failure or a refused set
        // is logged.
        val raw = prefs.getString("catalogue", null) ?: return@runCatching null
        AppUtils.parseCatalogue(raw)
            .also { require(it.enabledEntries().isNotEmpty()) { "catalogue: no routable domains — an empty routed set is read by openTun as no selection, which is a default route, which is the whole device" } }
    }.onFailure {
        Log.w(
            "Provisioning",
            "stored routed set is unreadable",
            it,
        )
    }
        .getOrNull()

    /**
     * The catalogue carried by an activation answer, or else the one fetched with [token];
     * null when there is neither or it is refused.
     */
    fun catalogueFromActivation(body: String, token: String?, api: ControlPlaneClient): ServiceCatalogue? {
        // An embedded catalogue wins; when it is refused, null is returned and no fetch with
        // [token] is tried.
        val embedded = JSONObject(body).optJSONObject("catalogue")
        if (embedded != null) {
            return runCatching { pageCatalogue(AppUtils.parseCatalogue(embedded.toString()), token, api) }.onFailure {
                Log.w("Provisioning", "the activation carried a catalogue this client refused", it)
            }.getOrNull()
        }
        // Without an embedded catalogue or a token there is nothing to fetch.
        if (token == null) return null
        return runCatching {
            pageCatalogue(AppUtils.parseCatalogue(api.catalogue(token, null)), token, api)
        }.onFailure {
            Log.w("Provisioning", "could not refresh the routed set; keeping what we have", it)
        }.getOrNull()
    }

    /**
     * Asks the control plane for another road and stores the answer. Returns whether the
     * profile changed.
     */
    fun applyRoadChoice(context: Context, transport: String, road: String?): Boolean {
        val api = ControlPlaneClient(
            BuildConfig.CONTROL_PLANE_BASE_URL.trimEnd('/'),
            Base64Utils.presentCodec.decode(BuildConfig.CONTROL_PLANE_PUBLIC_KEY),
            null, null, null, null, 60,
        )
        val ask = PreferenceRequest(1, transport, road)
        // Read before the network call, so a deletion that lands while the ask runs is seen by the
        // check below.
        val generation = accountGeneration.get()
        val prefs = DeviceKeys.identityPrefs(context)
        // Without an install token nothing is asked and nothing is stored.
        val token = prefs.getString("install-token", null) ?: return false
        val identity = DeviceKeys.identity(context)
        // Taken from the stored state before the answer, to decide the restart and the return
        // value.
        val before = profileFingerprint(context, storedParams(context), loadCatalogue(context))
        return try {
            val answer = askPreferringNetwork(
                context,
                "road choice",
                api,
                token,
                ask,
            )
            val config = AppUtils.parseConfig(answer, nowSeconds())
            // A blank fingerprint in the answer is accepted; only a different non-blank one is
            // refused.
            require(config.fingerprint.isBlank() || config.fingerprint == identity.fingerprint) {
                "the control plane provisioned a different key than this device holds"
            }
            val editor = prefs.edit().putString(
                "params",
                config.toJson()
            )
            // A null catalogue leaves the stored one as it is rather than removing it.
            catalogueFromActivation(answer, token, api)?.let { editor.putString("catalogue", it.toJson()) }
            // Checked after the last network call (the catalogue's pages) and before any write, so
            // a late answer never stores anything.
            if (accountGeneration.get() != generation) {
                Log.w(
                    "Provisioning",
                    "discarding a switched parameter set that arrived after the account was deleted",
                )
                return false
            }
            // Synchronous, because restartIfProfileChanged reads the catalogue back from these
            // preferences.
            editor.commit()
            persistParams(context, config)
            Log.i(
                "Provisioning",
                "road choice: endpoint=${config.primaryEndpoint().host}:${config.primaryEndpoint().port} transport=${config.primaryEndpoint().transport}",
            )
            restartIfProfileChanged(
                context,
                before,
                config,
            )
            noteSwitch(
                context,
                "road choice → ${config.primaryEndpoint().host}:${config.primaryEndpoint().port} ${config.primaryEndpoint().transport}",
            )
            // If both fingerprints are null, this returns false even though the parameter set was
            // stored.
            profileFingerprint(
                context,
                config,
                loadCatalogue(context)
            ) != before
        } catch (refusal: CodedException) {
            // The control plane refused the choice; nothing was stored.
            noteSwitch(context, "road choice refused: ${refusal.code}")
            false
        } catch (e: Throwable) {
            Log.w(
                "Provisioning",
                "road choice failed; starting normally",
                e,
            )
            // Up to 72 characters of the message, or the exception's class name when the message
            // is null or blank.
            val short = e.message?.takeIf { it.isNotBlank() }?.take(72) ?: e.javaClass.simpleName
            noteSwitch(
                context,
                "road choice failed: $short",
            )
            false
        }
    }

    /** Runs a TV account action; starting a pairing asks the control plane for the TV's pair code. */
    fun performTvAction(action: TvAccountAction): Result<String> = when (action) {
        is TvAccountAction.StartPair -> runCatching {
            ControlPlaneClient.fromBuildConfig().requestWithFailover("POST", "/v1/tv/pair-code", action.token, "{}", null, null, false)
        }
    }

    /** Without a parameter set, the user's consent to sending rates is the accepted disclosure; null when none was. */
    fun ratesConsent(context: Context): Boolean? =
        if (context.getSharedPreferences("disclosure", Context.MODE_PRIVATE).contains("acceptedVersion")) true else null

    /** The stored parameter set, or null when none is stored or it is unreadable. */
    @JvmStatic
    fun loadParams(context: Context): Params? = runCatching {
        val prefs = DeviceKeys.identityPrefs(context)
        val raw = prefs.getString("params", null) ?: return@runCatching null
        AppUtils.parseStoredParams(raw)
    }.onFailure { Log.w("Provisioning", "stored parameter set is unreadable", it) }
        .getOrNull()?.also {
            // Each successful load rewrites the tunnel preferences; region.unavailable is written
            // only when set and never removed here.
            persistParams(context, it)
            it.unavailableRegion?.let { region ->
                context.getSharedPreferences("tunnel", Context.MODE_PRIVATE).edit()
                    .putString("region.unavailable", region).apply()
            }
        }

    /** The stored parameter set without loadParams' writes, for reads that only look: those repeating while a screen is open or a session runs, and the before-reads that a choice or refresh compares with. */
    @JvmStatic
    fun storedParams(context: Context): Params? = runCatching {
        DeviceKeys.identityPrefs(context).getString("params", null)?.let(AppUtils::parseStoredParams)
    }.getOrNull()

    /**
     * The parameter set and catalogue the profile is built from.
     *
     * The stored copy is used while it is younger than [PROVISION_TTL] and [refresh] is not set;
     * otherwise the device activates again. A revoked or unknown install clears the stored state and
     * throws [TunnelStateException]; any other failure falls back to the stored copy.
     */
    fun resolveParams(context: Context, refresh: Boolean, api: ControlPlaneClient): ProbeOutcome {
        val identity = DeviceKeys.identity(context)
        val prefs = DeviceKeys.identityPrefs(context)
        var config = loadParams(context)
        // A stored set with a blank fingerprint is kept, matching the check on fresh answers.
        if (config != null && config.fingerprint.isNotBlank() && config.fingerprint != identity.fingerprint) {
            Log.w(
                "Provisioning",
                "stored parameter set belongs to a different keypair; re-activating",
            )
            // The token goes too, so activate takes the first-activation path for this key.
            prefs.edit().remove("params").remove("catalogue").remove("install-token").commit()
            config = null // it was issued for another device key
        }
        val catalogue = loadCatalogue(context)
        // With no stored set, age is not consulted because the condition below requires one.
        val age = nowSeconds() - (config?.fetchedAt ?: 0L)
        // age >= 0 rejects a fetchedAt in the future, as after the clock moving back. With TTL
        // 21600, an age of 21600 still uses the stored copy and 21601 activates again.
        if (config != null && catalogue != null && !refresh && age <= PROVISION_TTL && age >= 0) {
            return ProbeOutcome(config, catalogue, false, null)
        }
        return try {
            // The catalogue is read back after activate has committed it, so it is what that
            // answer stored, or the older one if the new one was refused.
            ProbeOutcome(activate(context, identity, api), loadCatalogue(context), true, null)
        } catch (refusal: CodedException) {
            when {
                // Must come before the plain revoked branch, which would otherwise match the same
                // code.
                refusal.code == "revoked" && refusal.detail == "superseded" -> {
                    // Unlike unknown_install, the install token is kept here.
                    prefs.edit().remove("params").remove("catalogue").commit()
                    throw TunnelStateException(
                        "superseded",
                        context.getString(R.string.setup_superseded),
                    )
                }
                // Revoked: the stored parameter set and catalogue are dropped.
                refusal.code == "revoked" -> {
                    prefs.edit().remove("params").remove("catalogue").commit()
                    throw TunnelStateException(
                        "revoked",
                        context.getString(R.string.setup_revoked),
                    )
                }
                // The control plane no longer knows this install: the token is dropped too.
                refusal.code == "unknown_install" -> {
                    prefs.edit().remove("params").remove("catalogue").remove("install-token").commit()
                    throw TunnelStateException(
                        "unknown_install",
                        context.getString(R.string.setup_gone)
                    )
                }
                else -> fallbackSetup(config, refusal, context)
            }
        } catch (e: Throwable) {
            // A TunnelStateException thrown from the branches above is not caught here; it reaches
            // the caller.
            fallbackSetup(config, e, context)
        }
    }

    /** [resolveParams] over the default route. */
    @JvmStatic
    fun loadOrRefresh(context: Context, refresh: Boolean): ProbeOutcome {
        // The same pin is given to the request and to its fallback.
        val pinBytes = Base64Utils.presentCodec.decode(BuildConfig.CONTROL_PLANE_PUBLIC_KEY)
        val appContext = context.applicationContext
        return resolveParams(
            context,
            refresh,
            ControlPlaneClient(
                BuildConfig.CONTROL_PLANE_BASE_URL.trimEnd('/'),
                pinBytes,
                null, null, ActionTask(1, appContext, pinBytes), null, 44,
            )
        )
    }

    /**
     * A forced refresh, first bound to the network underneath the tunnel and then through the
     * tunnel; null when both fail.
     */
    @JvmStatic
    fun refreshOnBothPaths(context: Context): ProbeOutcome? {
        val network = AppUtils.activeNetwork(context)
        if (network != null) {
            val offTunnel = ControlPlaneClient(
                BuildConfig.CONTROL_PLANE_BASE_URL.trimEnd('/'),
                Base64Utils.presentCodec.decode(BuildConfig.CONTROL_PLANE_PUBLIC_KEY),
                NetworkProbeTask(3, network), null, null, null, 56,
            )
            // A TunnelStateException on this path is caught too, and the ask is repeated through
            // the tunnel after the stored state was already cleared.
            val outcome = runCatching { resolveParams(context, true, offTunnel) }
                .onFailure { Log.w("Provisioning", "off-tunnel refresh failed; trying through the tunnel", it) }
                .getOrNull()
            if (outcome != null) return outcome
        } else {
            Log.w(
                "Provisioning",
                "no network underneath the tunnel to bind to; asking through it",
            )
        }
        // Returns null on any failure here, including a revoked or unknown install.
        return runCatching { loadOrRefresh(context, true) }
            .onFailure { Log.w("Provisioning", "refresh failed on both paths; keeping what we have", it) }
            .getOrNull()
    }

    /** The stored parameter set as a stale outcome; throws when there is none. */
    fun fallbackSetup(
        params: Params?,
        e: Throwable,
        context: Context
    ): ProbeOutcome {
        if (params == null) {
            Log.e(
                "Provisioning",
                "no parameter set and the control plane is unreachable",
                e,
            )
            // Throws IllegalStateException carrying the localized message.
            error(context.getString(R.string.service_unreachable))
        }
        Log.w("Provisioning", "control plane unreachable; using the last good parameter set", e)
        // Marked not fresh and carrying the stale notice; the catalogue may be null here.
        return ProbeOutcome(
            params,
            loadCatalogue(context),
            false,
            context.getString(R.string.setup_stale),
        )
    }

    /**
     * Fetches the parameter set — with the stored install token, or by activating when there is
     * none or the token is refused — and stores it with the new token and the catalogue.
     */
    fun activate(
        context: Context,
        identity: Identity,
        installLease: ControlPlaneClient,
    ): Params {
        val publicLine = identity.publicLine
        // Read before the network call; a deletion while it runs moves it.
        val generation = accountGeneration.get()
        val prefs = DeviceKeys.identityPrefs(context)
        val token = prefs.getString("install-token", null)
        val installLabel = DeviceId.readAndroidId(context)
        FirstRun.loadLabMode(context)
        DeviceId.INSTANCE.getHandsetSignal()
        // Null when the device id cannot be read; it is still passed to the requests.
        val label = runCatching { AwgKey.ensure(context).publicKey }.getOrNull()
        val raw = if (token == null) {
            // Set only around a first activation and cleared in finally, also when the activation
            // throws.
            RuntimeFlags.connecting.set(true)
            try {
                isTelevision(context)
                // Attempt 0 for a device with no token; a re-activation after a refused token uses
                // attempt 1.
                val signer = NonceSigner(identity, 0)
                installLease.activate(publicLine, installLabel, label, signer)
            } finally {
                RuntimeFlags.connecting.set(false)
            }
        } else {
            try {
                // The stored token fetches the set without activating again.
                installLease.requestWithFailover("GET", "/v1/config", token, null, label, null, false)
            } catch (refusal: CodedException) {
                when (refusal.code) {
                    // Revoked or gone: passed on instead of activating again.
                    "revoked", "unknown_install" -> throw refusal

                    else -> {
                        Log.w(
                            "Provisioning",
                            "token refused (${refusal.code}); re-activating",
                        )
                        isTelevision(context)
                        val signer = NonceSigner(identity, 1)
                        installLease.activate(publicLine, installLabel, label, signer)
                    }
                }
            }
        }
        val config = AppUtils.parseConfig(raw, nowSeconds())
        require(config.fingerprint.isBlank() || config.fingerprint == identity.fingerprint) {
            "the control plane provisioned a different key than this device holds"
        }
        // The profile as it stood before this answer is stored, for the restart check below.
        val before = profileFingerprint(
            context,
            storedParams(context),
            loadCatalogue(context)
        )
        // Parameters, token and catalogue land in one commit.
        val editor = prefs.edit().putString("params", config.toJson())
        // optString gives an empty string when the answer has no token; blank keeps the stored
        // token.
        val issued = JSONObject(raw).optString("token")
        val newToken = issued.ifBlank { null }
        if (newToken != null) editor.putString("install-token", newToken)
        // A newly issued token is preferred for fetching further catalogue pages; a refused
        // catalogue leaves the stored one.
        val catalogue = catalogueFromActivation(raw, newToken ?: token, installLease)
        if (catalogue != null) editor.putString("catalogue", catalogue.toJson())
        // Checked after the last network call (the catalogue's pages) and before the commit.
        // Raises IllegalStateException, which resolveParams turns into its fallback to the stored
        // copy.
        if (accountGeneration.get() != generation) {
            Log.w(
                "Provisioning",
                "discarding a parameter set that arrived after the account was deleted",
            )
            error(context.getString(R.string.setup_gone))
        }
        editor.commit()
        persistParams(context, config)
        // Stores the bootstrap share from `/v1/doors`. Best-effort: a failure here is ignored.
        runCatching {
            // Read after the commit, so a token issued by this answer is the one used.
            val storedToken = prefs.getString("install-token", null) ?: return@runCatching
            val out = Ref.ObjectRef<Any?>()
            runCatching {
                installLease.requestWithFailover("GET", "/v1/doors", storedToken, null, null, NetworkProbeTask(1, out), false)
                // Anything but a ByteArray or null in out fails the cast and is dropped, like a
                // failed request.
                out.element as ByteArray?
            }.getOrNull()?.let { share ->
                context.getSharedPreferences("bootstrap", Context.MODE_PRIVATE).edit()
                    .putString("share", Base64Utils.encodeBytes(share)).apply()
            }
        }
        Log.i(
            "Provisioning",
            "parameter set refreshed: install=${config.installId} endpoint=${config.primaryEndpoint().host}:${config.primaryEndpoint().port} transport=${config.primaryEndpoint().transport}",
        )
        // After the commit, since the restart check reloads the catalogue from the preferences.
        restartIfProfileChanged(context, before, config)
        return config
    }

    /**
     * Follows a paged catalogue to its end with [token], merging services by slug. Stops after
     * [MAX_CATALOGUE_PAGES] pages or on an empty page, and refuses a set with no routable domains.
     */
    fun pageCatalogue(first: ServiceCatalogue, token: String?, api: ControlPlaneClient): ServiceCatalogue {
        // The merged catalogue keeps the first page's version and ends with no cursor.
        var cur = first
        var cursor = first.next
        // Counts the first page. With MAX_CATALOGUE_PAGES 8, at most 7 more are fetched; needing a
        // 9th throws.
        var pages = 1
        while (!cursor.isNullOrEmpty()) {
            // A token is needed only once a cursor shows there are more pages.
            requireNotNull(token) { "catalogue: paged, but this call has no token to finish it" }
            require(pages < MAX_CATALOGUE_PAGES) { "catalogue: did not end after $pages pages" }
            val page = AppUtils.parseCatalogue(api.catalogue(token, cursor))
            val more = page.services
            // An empty page is refused, so a server repeating empty pages cannot keep the loop
            // going.
            require(more.isNotEmpty()) { "catalogue: paged to an empty page" }
            cur = ServiceCatalogue(
                cur.version,
                (cur.services + more).associateBy { it.slug }.values.toList(),
                null,
            )
            cursor = page.next
            pages += 1
        }
        // Checked after merging, so later pages can supply routable entries that the first lacked.
        require(cur.enabledEntries().isNotEmpty()) {
            "catalogue: no routable domains — an empty routed set is read by openTun as no selection, which is a default route, which is the whole device"
        }
        return cur
    }

    /** The install token stored at activation time (null before first activation). */
    @JvmStatic
    fun loadInstallToken(context: Context): String? = runCatching {
        DeviceKeys.identityPrefs(context).getString("install-token", null)
    }.onFailure { Log.w("Provisioning", "the install token is unreadable", it) }.getOrNull()

    /**
     * Loading the set also rewrites the tunnel preferences through persistParams.
     */
    fun hasParams(context: TunnelService): Boolean = loadParams(context) != null

    /** Whether the device runs in television UI mode; false when that cannot be read. */
    fun isTelevision(context: Context): Boolean = runCatching {
        (context.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager).currentModeType ==
            Configuration.UI_MODE_TYPE_TELEVISION
    }.getOrDefault(false)

    /** The stored debug-panel flag, or null when no parameter set has written it yet. */
    @JvmStatic
    fun loadDebugPanel(context: Context): Boolean? {
        val prefs = context.getSharedPreferences("tunnel", Context.MODE_PRIVATE)
        if (!prefs.contains("debug.panel")) return null
        // The default is never used, because presence was checked above.
        return prefs.getBoolean("debug.panel", true)
    }

    /**
     * Truncated to whole seconds: 1999 ms gives 1.
     */
    fun nowSeconds(): Long = System.currentTimeMillis() / 1000

    /**
     * A fingerprint of the profile [params] and [catalogue] build, or null when either is missing
     * or it cannot be built.
     */
    fun profileFingerprint(context: Context, params: Params?, catalogue: ServiceCatalogue?): String? {
        if (params == null || catalogue == null) return null
        return runCatching {
            val choice = choosePath(
                context,
                params,
                nowSeconds(),
            )
            // Without a chosen path the primary endpoint is fingerprinted.
            val endpoint = choice?.endpoint ?: params.primaryEndpoint()
            val routes = ProfileBuilder.resolveListRoutes(catalogue, params)
            ProfileBuilder.buildFingerprint(params, routes, endpoint)
        }.getOrNull()
    }

    /**
     * Restarts a running tunnel when the pinned exit is no longer listed in [params] or the
     * profile fingerprint differs from [before].
     */
    fun restartIfProfileChanged(
        context: Context,
        before: String?,
        params: Params
    ) {
        // A stopped tunnel is never started from here.
        if (!TunnelService.isRunning) return
        val prefs = context.getSharedPreferences("tunnel", Context.MODE_PRIVATE)
        // A blank pinned host counts as no pin.
        val pinned = prefs.getString("path.host", null)?.takeIf { it.isNotBlank() }
        // An empty endpoint list does not count as the pinned exit being withdrawn.
        val widenedToDirect = pinned != null &&
            params.endpoints.isNotEmpty() &&
            params.endpoints.none { it.host == pinned }
        // With no earlier fingerprint there is nothing to compare, so only a withdrawn exit
        // restarts.
        if (!widenedToDirect && before == null) return
        val fresh = profileFingerprint(
            context,
            params,
            loadCatalogue(context)
        )
        // A fingerprint that cannot be built never causes a restart by itself.
        if (!widenedToDirect && (fresh == null || fresh == before)) return
        val reason = when {
            widenedToDirect -> "profile:exit-withdrawn"
            else -> profileDrift(
                before,
                fresh,
            )
        }
        Log.i(
            "Provisioning",
            "the profile's inputs changed ($reason) — restarting the tunnel",
        )
        saveNote(
            context,
            "reconnect: the routed set or the exit changed ($reason)",
        )
        val restart = ThemeUtils.tunnelIntent(context.applicationContext, false, reason)
        // From API 26 the restart must go through a foreground-service start.
        if (Build.VERSION.SDK_INT >= 26) NotificationHelper.startForegroundCompat(
            context.applicationContext,
            restart
        ) else context.applicationContext.startService(restart)
    }

    /** Names the first fingerprint field that differs between [before] and [after]. */
    private fun profileDrift(before: String?, after: String?): String {
        // With either fingerprint missing, or no field differing, the reason stays plain
        // "profile".
        if (before != null && after != null) {
            val old = before.split("|")
            val next = after.split("|")
            val fields = listOf(
                "endpoint", "host", "port", "hostkey", "loopback",
                "sshver", "vantage", "domains", "routes", "routing", "road",
            )
            for (i in 0 until maxOf(old.size, next.size)) {
                if (old.getOrNull(i) != next.getOrNull(i)) {
                    // Index 7 differing gives "profile:domains"; an index past the 11 names gives
                    // "profile:road-fields".
                    return "profile:" + (fields.getOrNull(i) ?: "road-fields")
                }
            }
        }
        return "profile"
    }

    /** Writes the settings [params] carries into the tunnel preferences and the circle mode. */
    fun persistParams(context: Context, params: Params) {
        val prefs = context.getSharedPreferences("tunnel", Context.MODE_PRIVATE)
        val editor = prefs.edit()
        // An absent flag counts as true.
        editor.putBoolean("debug.panel", params.debugPanel ?: true).apply()
        // Written asynchronously by apply, while the identity preferences above use commit.
        saveCircleMode(context, params)
    }

    /**
     * Asks the control plane to switch the routing mode and stores the answer. Returns whether
     * the profile changed.
     */
    fun switchRoutingMode(context: Context, mode: String): Boolean {
        val api = ControlPlaneClient(
            BuildConfig.CONTROL_PLANE_BASE_URL.trimEnd('/'),
            Base64Utils.presentCodec.decode(BuildConfig.CONTROL_PLANE_PUBLIC_KEY),
            null, null, null, null, 60,
        )
        val ask = TunnelCallbacks(0, mode)
        val generation = accountGeneration.get()
        val prefs = DeviceKeys.identityPrefs(context)
        val token = prefs.getString("install-token", null) ?: return false
        val identity = DeviceKeys.identity(context)
        val before = profileFingerprint(context, storedParams(context), loadCatalogue(context))
        return try {
            val answer = askPreferringNetwork(
                context,
                "routing mode",
                api,
                token,
                ask
            )
            val config = AppUtils.parseConfig(answer, nowSeconds())
            require(config.fingerprint.isBlank() || config.fingerprint == identity.fingerprint) {
                "the control plane provisioned a different key than this device holds"
            }
            val editor = prefs.edit().putString(
                "params",
                config.toJson()
            )
            catalogueFromActivation(answer, token, api)?.let { editor.putString("catalogue", it.toJson()) }
            if (accountGeneration.get() != generation) {
                Log.w(
                    "Provisioning",
                    "discarding a switched parameter set that arrived after the account was deleted",
                )
                return false
            }
            editor.commit()
            persistParams(context, config)
            Log.i(
                "Provisioning",
                "routing mode: endpoint=${config.primaryEndpoint().host}:${config.primaryEndpoint().port} transport=${config.primaryEndpoint().transport}",
            )
            restartIfProfileChanged(
                context,
                before,
                config
            )
            noteSwitch(
                context,
                "routing mode → ${config.primaryEndpoint().host}:${config.primaryEndpoint().port} ${config.primaryEndpoint().transport}",
            )
            profileFingerprint(
                context,
                config,
                loadCatalogue(context)
            ) != before
        } catch (refusal: CodedException) {
            noteSwitch(context, "routing mode refused: ${refusal.code}")
            false
        } catch (e: Throwable) {
            Log.w(
                "Provisioning",
                "routing mode failed; starting normally",
                e,
            )
            val short = e.message?.takeIf { it.isNotBlank() }?.take(72) ?: e.javaClass.simpleName
            noteSwitch(
                context,
                "routing mode failed: $short",
            )
            false
        }
    }

    /**
     * Asks the control plane to prefer [exit] and stores the answer. Returns whether the profile
     * changed.
     */
    @JvmStatic
    fun switchExitPrefer(context: Context, exit: String): Boolean {
        val api = ControlPlaneClient(
            BuildConfig.CONTROL_PLANE_BASE_URL.trimEnd('/'),
            Base64Utils.presentCodec.decode(BuildConfig.CONTROL_PLANE_PUBLIC_KEY),
            null, null, null, null, 60,
        )
        val ask = TunnelCallbacks(1, exit)
        val generation = accountGeneration.get()
        val prefs = DeviceKeys.identityPrefs(context)
        val token = prefs.getString("install-token", null) ?: return false
        val identity = DeviceKeys.identity(context)
        val before = profileFingerprint(context, storedParams(context), loadCatalogue(context))
        return try {
            val answer = askPreferringNetwork(
                context,
                "exit switch (prefer)",
                api,
                token,
                ask
            )
            val config = AppUtils.parseConfig(answer, nowSeconds())
            require(config.fingerprint.isBlank() || config.fingerprint == identity.fingerprint) {
                "the control plane provisioned a different key than this device holds"
            }
            val editor = prefs.edit().putString(
                "params",
                config.toJson()
            )
            catalogueFromActivation(answer, token, api)?.let { editor.putString("catalogue", it.toJson()) }
            if (accountGeneration.get() != generation) {
                Log.w(
                    "Provisioning",
                    "discarding a switched parameter set that arrived after the account was deleted",
                )
                return false
            }
            editor.commit() // synchronously before the restart reads it
            persistParams(context, config)
            Log.i(
                "Provisioning",
                "exit switch (prefer): endpoint=${config.primaryEndpoint().host}:${config.primaryEndpoint().port} transport=${config.primaryEndpoint().transport}",
            )
            restartIfProfileChanged(
                context,
                before,
                config
            )
            noteSwitch(
                context,
                "exit switch (prefer) → ${config.primaryEndpoint().host}:${config.primaryEndpoint().port} ${config.primaryEndpoint().transport}",
            )
            profileFingerprint(
                context,
                config,
                loadCatalogue(context)
            ) != before
        } catch (refusal: CodedException) {
            noteSwitch(context, "exit switch (prefer) refused: ${refusal.code}")
            false
        } catch (e: Throwable) {
            Log.w(
                "Provisioning",
                "exit switch (prefer) failed; starting normally",
                e,
            )
            val short = e.message?.takeIf { it.isNotBlank() }?.take(72) ?: e.javaClass.simpleName
            noteSwitch(
                context,
                "exit switch (prefer) failed: $short",
            )
            false
        }
    }

    /**
     * Six hours, 21600 seconds, compared against the age in whole seconds.
     */
    private const val PROVISION_TTL = 6 * 3600L

    // Upper bound on the catalogue pages followed.
    private const val MAX_CATALOGUE_PAGES = 8
}

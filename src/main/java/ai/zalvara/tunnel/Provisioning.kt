package ai.zalvara.tunnel

import android.content.Context
import android.util.Log
import org.json.JSONObject

/**
 * Device activation and parameter refresh.
 *
 * The first activation signs a server nonce with the device key and posts the
 * public key, the device signal and the AWG public key to the control plane.
 * The returned parameter set, install token and routed set are stored
 * together. Later fetches authenticate with the install token and fall back to
 * a fresh activation when the token is refused for any reason other than a
 * revocation or an unknown install.
 *
 * On any other control-plane failure a previously stored set keeps serving.
 */
object Provisioning {

    private const val TAG = "Provisioning"
    private const val KEY_PARAMS = "params"
    private const val KEY_CATALOGUE = "catalogue"
    private const val KEY_TOKEN = "install-token"
    /** The debug-panel flag of the last parameter set that was read or stored. */
    private const val KEY_DEBUG_PANEL = "debug.panel"

    /** Age after which a stored parameter set is refreshed. */
    private const val REFRESH_AFTER_SECONDS = 6 * 60 * 60L

    /**
     * The last received parameter set, if activation has ever succeeded.
     * Reading it also records its debug-panel flag.
     */
    fun current(context: Context): Params? = runCatching {
        // Every read also overwrites the recorded debug-panel flag, isActivated() included.
        DeviceKeys.identityPrefs(context).getString(KEY_PARAMS, null)?.let { raw -> Params.fromJson(raw) }
    }
        .onFailure { Log.w(TAG, "stored parameter set is unreadable", it) }
        .getOrNull()
        ?.also { rememberDebugPanel(context, it) }

    fun isActivated(context: Context): Boolean = current(context) != null

    /**
     * The debug-panel flag recorded from the last parameter set, or `null` if
     * none was recorded. It is kept when a stored set is discarded for a key
     * mismatch; only [forget] removes it.
     */
    fun lastKnownDebugPanel(context: Context): Boolean? {
        val s = Status.prefs(context)
        // contains() separates "never recorded" (null) from a recorded false. The default passed
        // to getBoolean is never used.
        return if (s.contains(KEY_DEBUG_PANEL)) s.getBoolean(KEY_DEBUG_PANEL, true) else null
    }

    private fun rememberDebugPanel(context: Context, params: Params) {
        Status.prefs(context).edit()
            .putBoolean(KEY_DEBUG_PANEL, params.showsDebugPanel).apply()
    }

    /**
     * The stored install token; `null` until activation has ever succeeded or
     * when the store cannot be read.
     */
    fun installToken(context: Context): String? = runCatching {
        DeviceKeys.identityPrefs(context).getString(KEY_TOKEN, null)
    }
        .onFailure { Log.w(TAG, "the install token is unreadable", it) }
        .getOrNull()

    /**
     * Wipe this installation's state: the device key, the token, the parameter
     * set, the routed set and the session leftovers. After this, the next
     * `ensure()` activates afresh.
     */
    fun forget(context: Context) {
        val app = context.applicationContext
        // Bring the tunnel down first, then wipe what it was built from.
        app.startForegroundService(
            android.content.Intent(app, TunnelService::class.java)
                .setAction("ai.zalvara.tunnel.STOP"),
        )
        // The epoch is bumped before the keys and the set are wiped, so a fetch already in flight
        // sees the change and does not store its result.
        epoch.incrementAndGet()
        Status.publish(app, false)
        Status.clearError(app)
        Status.clearNote(app)
        Status.clearRouting(app)
        Status.prefs(app).edit().remove(KEY_DEBUG_PANEL).apply()
        NoticeMemory.clear(app)
        DeviceKeys.wipe(app)
        AwgKey.wipe(app)
        // The session shadows describe this account; a later activation must
        // not read them.
        Status.clearSessionShadows(app)
        // Engine logs and working directories hold the last session's state.
        wipeEngineState(app)
    }

    /** Deletes the two engine logs, the engine's working directory, the AWG
     *  directory and everything in the cache dir, ignoring failures. */
    private fun wipeEngineState(app: Context) {
        val filesDir = app.filesDir
        for (name in listOf("singbox.log", "stderr.log")) {
            // Each deletion is attempted on its own, so one failure does not stop the rest of the
            // wipe.
            runCatching { java.io.File(filesDir, name).delete() }
        }
        runCatching { java.io.File(filesDir, "working").deleteRecursively() }
        runCatching { java.io.File(filesDir, "awg").deleteRecursively() }
        // Anything in the cache dir was written for this account's session.
        runCatching { app.cacheDir.listFiles()?.forEach { it.deleteRecursively() } }
    }

    /** Lifecycle epoch: bumped when the account is deleted so that a request
     * which was in flight while forget() ran cannot commit its result. */
    private val epoch = java.util.concurrent.atomic.AtomicInteger(0)

    /** The outcome of [ensure]: the parameter set and routed set to use,
     * whether they were freshly fetched, and a [note] explaining why a stored
     * set kept serving after a failed fetch. */
    data class Outcome(
        val params: Params,
        val catalogue: Catalogue?,
        val fresh: Boolean,
        val note: String?,
    )


    /**
     * Ensure a current parameter set is available and return it.
     *  - First call (or after a forget()): activates against the control plane.
     *  - Subsequent calls: fetch again when the stored set is older than
     *    [REFRESH_AFTER_SECONDS], when no routed set is cached, or when forced.
     *
     * Throws when no stored set can serve, or when the control plane revokes or
     * no longer knows this install; other refresh failures degrade to the last
     * good set.
     *
     * @param force refresh even if the stored set is fresh.
     */
    fun ensure(
        context: Context,
        force: Boolean = false,
        client: ControlPlaneClient = ControlPlaneClient.fromBuildConfig(),
    ): Outcome {
        val identity = DeviceKeys.identity(context)
        val prefs = DeviceKeys.identityPrefs(context)
        var stored = current(context)

        // A parameter set issued for a different key cannot be used with this
        // one: discard it together with its token and activate again.
        if (stored != null && stored.fingerprint.isNotBlank() &&
            stored.fingerprint != identity.fingerprint) {
            Log.w(TAG, "stored parameter set belongs to a different keypair; re-activating")
            // commit() rather than apply(), so the catalogue() read that follows already sees the
            // removal.
            prefs.edit().remove(KEY_PARAMS).remove(KEY_CATALOGUE)
                .remove(KEY_TOKEN).commit()
            stored = null
        }

        // A missing routed set is itself a reason to fetch again.
        val catalogue = catalogue(context)
        // With no stored set the age counts from zero and is never fresh. A negative age means the
        // clock went backwards and forces a fetch. Example: fetchedAt 1000 is still fresh at now
        // 22600 (age 21600, the limit) and stale at 22601.
        val age = nowSeconds() - (stored?.fetchedAt ?: 0L)
        val fresh = stored != null && catalogue != null &&
            !force && age <= REFRESH_AFTER_SECONDS && age >= 0

        if (fresh) {
            // Outcome.fresh means "just fetched", so a stored set served without a fetch reports
            // false.
            return Outcome(stored!!, catalogue, fresh = false, note = null)
        }

        return try {
            val params = fetch(context, identity, client)
            // Re-read after fetch() stored its result, so this is the routed set just written or
            // the one kept before.
            Outcome(params, catalogue(context), fresh = true, note = null)
        } catch (refused: CodedException) {
            // Revocation and an unknown install are acted on rather than
            // shrugged off:
            //  - revoked/superseded: a later activation replaced this one.
            //  - revoked otherwise: the installation was retired.
            if (refused.code == "revoked" && refused.detail == "superseded") {
                // Local wipe only; the tunnel is left as it is.
                prefs.edit().remove(KEY_PARAMS).remove(KEY_CATALOGUE)
                    .commit()
                throw IllegalStateException(
                    context.getString(R.string.setup_superseded))
            }
            if (refused.code == "revoked") {
                prefs.edit().remove(KEY_PARAMS).remove(KEY_CATALOGUE)
                    .commit()
                throw IllegalStateException(
                    context.getString(R.string.setup_revoked))
            }
            // The server does not know our token: drop it along with the set.
            if (refused.code == "unknown_install") {
                prefs.edit().remove(KEY_PARAMS).remove(KEY_CATALOGUE).remove(KEY_TOKEN)
                    .commit()
                throw IllegalStateException(
                    context.getString(R.string.setup_gone))
            }
            // Other refusals, such as an activation refused for another reason, fall back to the
            // stored set like any other failure.
            fallback(stored, refused, context)
        } catch (t: Throwable) {
            // This also catches the foreign-fingerprint rejection and the epoch check thrown
            // inside fetch().
            fallback(stored, t, context)
        }
    }

    private fun fallback(stored: Params?, cause: Throwable, context: Context): Outcome {
        if (stored == null) {
            Log.e(TAG, "no parameter set and the control plane is unreachable", cause)
            throw IllegalStateException(
                context.getString(R.string.setup_failed),
            )
        }
        Log.w(TAG, "control plane unreachable; using the last good parameter set", cause)
        // The note makes a stale set visible to the caller.
        return Outcome(stored, catalogue(context), fresh = false,
            note = context.getString(R.string.setup_stale))
    }

    /**
     * Fetch a parameter set: activate when no token is held, otherwise fetch
     * the config with the token, activating again when the token is refused
     * for a reason other than revocation or an unknown install. Stores the set,
     * any newly issued token and the routed set together.
     */
    private fun fetch(context: Context, identity: Identity, client: ControlPlaneClient): Params {
        val generation = epoch.get()
        val prefs = DeviceKeys.identityPrefs(context)
        val token = prefs.getString(KEY_TOKEN, null)
        val signal = DeviceId.INSTANCE.handsetSignal
        // If the AWG key cannot be produced, null is sent in its place and activation still goes
        // ahead.
        val awgPublicKey = runCatching { AwgKey.ensure(context).publicKey }.getOrNull()
        // Activation proves possession of the device key by signing the server's nonce.
        val signNonce = { nonce: String ->
            Ed25519.sign(identity.seed, nonce.toByteArray(Charsets.UTF_8))
        }
        val payload = if (token == null) {
            client.activate(identity.publicLine, signal, awgPublicKey, signNonce)
        } else {
            try {
                client.config(token, awgPublicKey)
            } catch (refused: CodedException) {
                // These two codes are rethrown so that ensure() can wipe and report them. Any
                // other refusal of the token leads to a fresh activation with the device key.
                if (refused.code == "revoked" || refused.code == "unknown_install") {
                    throw refused
                }
                Log.w(TAG, "token refused (${refused.code}); re-activating")
                client.activate(identity.publicLine, signal, awgPublicKey, signNonce)
            }
        }
        val params = Params.parse(payload, nowSeconds())
        // A blank fingerprint from the control plane is accepted without comparison.
        require(params.fingerprint.isBlank() || params.fingerprint == identity.fingerprint) {
            "the control plane provisioned a different key than this device holds"
        }
        // This captures the inputs from the old stored state before the commit, so the restart
        // check compares old against new.
        val before = profileInputs(current(context), catalogue(context))
        val editor = prefs.edit().putString(KEY_PARAMS, params.toJson())
        // A config fetch may not reissue a token. In that case the held token stays and is used to
        // fetch the routed set.
        val issued = JSONObject(payload).optString("token").takeIf { it.isNotBlank() }
        if (issued != null) {
            editor.putString(KEY_TOKEN, issued)
        }
        // When no routed set is available, the stored one is left untouched rather than removed.
        catalogueFrom(payload, issued ?: token, client)?.let { editor.putString(KEY_CATALOGUE, it.toJson()) }
        // The epoch is read before any network call and checked after the last one (the routed
        // set's fetch) but before anything is stored. If forget() ran in between, the set is
        // thrown away instead of reviving a wiped install.
        if (epoch.get() != generation) {
            Log.w(TAG, "discarding a parameter set that arrived after the account was deleted")
            throw IllegalStateException(context.getString(R.string.setup_gone))
        }
        // commit() writes synchronously, so the reads of current() and catalogue() right after see
        // the new set.
        editor.commit()
        rememberDebugPanel(context, params)
        Log.i(TAG, "parameter set refreshed: install=${params.installId} " +
            "endpoint=${params.endpoint().host}:${params.endpoint().port} " +
            "transport=${params.endpoint().transport}")
        reconnectIfProfileChanged(context, before, params)
        return params
    }

    /**
     * Ask the control plane to move this install to another exit,
     * authenticated by the held install token. The returned parameter set and
     * routed set are stored, and a running tunnel is restarted when the
     * profile's inputs changed.
     *
     * Refusals and failures are reported through a switch note and return
     * `false`. Returns whether the profile's inputs changed.
     */
    fun switchExit(context: Context, client: ControlPlaneClient = ControlPlaneClient.fromBuildConfig()): Boolean {
        val generation = epoch.get()
        val prefs = DeviceKeys.identityPrefs(context)
        // Without a held token this returns false at once, with no network call and no note.
        val token = prefs.getString(KEY_TOKEN, null) ?: return false
        val identity = DeviceKeys.identity(context)

        val before = profileInputs(current(context), catalogue(context))
        return try {
            val payload = client.switchExit(token)
            val params = Params.parse(payload, nowSeconds())
            require(params.fingerprint.isBlank() || params.fingerprint == identity.fingerprint) {
                "the control plane provisioned a different key than this device holds"
            }
            // The parameter set and the routed set are stored together.
            val editor = prefs.edit().putString(KEY_PARAMS, params.toJson())
            catalogueFrom(payload, token, client)?.let { editor.putString(KEY_CATALOGUE, it.toJson()) }
            if (epoch.get() != generation) {
                // An account deleted while the request was in flight must not
                // be handed a parameter set back.
                Log.w(TAG, "discarding a switched parameter set that arrived after the account was deleted")
                // The generation check returns false without publishing a switch note.
                return false
            }
            editor.commit()
            rememberDebugPanel(context, params)
            Log.i(TAG, "exit switch: endpoint=${params.endpoint().host}:${params.endpoint().port} " +
                "transport=${params.endpoint().transport}")
            reconnectIfProfileChanged(context, before, params)
            Status.publishSwitchNote(context,
                "exit switch → ${params.endpoint().host}:${params.endpoint().port} ${params.endpoint().transport}")
            // When nothing could be derived before, because there was no set or no routed set, any
            // derivable result counts as a change.
            profileInputs(params, catalogue(context)) != before
        } catch (refused: CodedException) {
            // The user asked, so the refusal is shown in the note.
            Status.publishSwitchNote(context, "exit switch refused: ${refused.code}")
            false
        } catch (t: Throwable) {
            Log.w(TAG, "exit switch failed; starting normally", t)
            // Only the exception's class name goes into the note; the message and stack are logged
            // instead.
            Status.publishSwitchNote(context, "exit switch failed: ${t.javaClass.simpleName}")
            false
        }
    }

    /**
     * "Try another": ask the control plane for a different exit,
     * authenticated by the held install token (same envelope as
     * [switchExit]).
     *
     * Returns whether the profile's inputs changed, like [switchExit].
     */
    fun tryAnother(context: Context, client: ControlPlaneClient = ControlPlaneClient.fromBuildConfig()): Boolean {
        val generation = epoch.get()
        val prefs = DeviceKeys.identityPrefs(context)
        val token = prefs.getString(KEY_TOKEN, null) ?: return false
        val identity = DeviceKeys.identity(context)

        val before = profileInputs(current(context), catalogue(context))
        return try {
            val payload = client.tryAnother(token)
            val params = Params.parse(payload, nowSeconds())
            require(params.fingerprint.isBlank() || params.fingerprint == identity.fingerprint) {
                "the control plane provisioned a different key than this device holds"
            }
            // Stored together, as in switchExit.
            val editor = prefs.edit().putString(KEY_PARAMS, params.toJson())
            catalogueFrom(payload, token, client)?.let { editor.putString(KEY_CATALOGUE, it.toJson()) }
            if (epoch.get() != generation) {
                Log.w(TAG, "discarding a switched parameter set that arrived after the account was deleted")
                return false
            }
            editor.commit()
            rememberDebugPanel(context, params)
            Log.i(TAG, "try another: endpoint=${params.endpoint().host}:${params.endpoint().port} " +
                "transport=${params.endpoint().transport}")
            reconnectIfProfileChanged(context, before, params)
            Status.publishSwitchNote(context,
                "try another → ${params.endpoint().host}:${params.endpoint().port} ${params.endpoint().transport}")
            profileInputs(params, catalogue(context)) != before
        } catch (refused: CodedException) {
            // Same contract as switchExit: the refusal is shown in the note.
            Status.publishSwitchNote(context, "try another refused: ${refused.code}")
            false
        } catch (t: Throwable) {
            Log.w(TAG, "try another failed; starting normally", t)
            Status.publishSwitchNote(context, "try another failed: ${t.javaClass.simpleName}")
            false
        }
    }

    /** Shared envelope for asking for another path: authenticate by the held
     *  token (same scheme as [switchExit]), take the returned parameter set,
     *  refuse a foreign fingerprint, store the set and the routed set
     *  together, and restart only when the profile's inputs changed.
     *  Refusals and failures are reported through a switch note and return
     *  `false`. */
    private fun askForAnotherPath(
        context: Context,
        tag: String,
        client: ControlPlaneClient,
        ask: (String) -> String,
    ): Boolean {
        val generation = epoch.get()
        val prefs = DeviceKeys.identityPrefs(context)
        val token = prefs.getString(KEY_TOKEN, null) ?: return false
        val identity = DeviceKeys.identity(context)
        val before = profileInputs(current(context), catalogue(context))
        return try {
            val payload = ask(token)
            val params = Params.parse(payload, nowSeconds())
            require(params.fingerprint.isBlank() || params.fingerprint == identity.fingerprint) {
                "the control plane provisioned a different key than this device holds"
            }
            val editor = prefs.edit().putString(KEY_PARAMS, params.toJson())
            catalogueFrom(payload, token, client)?.let { editor.putString(KEY_CATALOGUE, it.toJson()) }
            if (epoch.get() != generation) {
                Log.w(TAG, "discarding a switched parameter set that arrived after the account was deleted")
                return false
            }
            editor.commit()
            rememberDebugPanel(context, params)
            Log.i(TAG, "$tag: endpoint=${params.endpoint().host}:${params.endpoint().port} " +
                "transport=${params.endpoint().transport}")
            reconnectIfProfileChanged(context, before, params)
            Status.publishSwitchNote(context,
                "$tag → ${params.endpoint().host}:${params.endpoint().port} ${params.endpoint().transport}")
            profileInputs(params, catalogue(context)) != before
        } catch (refused: CodedException) {
            Status.publishSwitchNote(context, "$tag refused: ${refused.code}")
            false
        } catch (t: Throwable) {
            Log.w(TAG, "$tag failed; starting normally", t)
            Status.publishSwitchNote(context, "$tag failed: ${t.javaClass.simpleName}")
            false
        }
    }

    /** Profile inputs changed → restart the tunnel so the engine rebuilds
     * from the new parts. */
    private fun reconnectIfProfileChanged(context: Context, before: String?, params: Params) {
        // A tunnel that is not running has nothing to rebuild — the new
        // parameter set is already stored and the next start uses it.
        if (before == null || !TunnelService.isRunning) return
        val after = profileInputs(params, catalogue(context))
        // If the new inputs cannot be derived (null), there is no restart.
        if (after != null && after != before) {
            Log.i(TAG, "the profile's inputs changed — restarting the tunnel")
            // Say what happened and why, once, in the notification.
            Status.publishNote(context, "reconnect: the routed set or the exit changed")
            val app = context.applicationContext
            app.startForegroundService(
                android.content.Intent(app, TunnelService::class.java)
                    .setAction("ai.zalvara.tunnel.RESTART"))
        }
    }

    private fun profileInputs(params: Params?, catalogue: Catalogue?): String? {
        if (params == null || catalogue == null) return null
        // A failure to derive the fingerprint yields null, which callers treat as "nothing to
        // compare".
        return runCatching {
            ProfileTemplate.inputsFingerprint(
                params, TunnelledApps.routing(catalogue, params.update?.downloadUrls ?: emptyList()))
        }.getOrNull()
    }

    /** The routed set carried in [payload], or else one fetched from the
     *  control plane with [token]; `null` when neither is available. */
    private fun catalogueFrom(payload: String, token: String?, client: ControlPlaneClient): Catalogue? {
        val embedded = JSONObject(payload).optJSONObject("catalogue")
        if (embedded != null) {
            // A routed set that is embedded but refused yields null. There is no second attempt
            // through the authenticated endpoint.
            return runCatching { Catalogue.parse(embedded.toString()) }
                .onFailure { Log.w(TAG, "the activation carried a catalogue this client refused", it) }
                .getOrNull()
        }
        // Request the set through the authenticated endpoint; return null on
        // any failure (the prior cached catalogue holds).
        if (token == null) return null
        return runCatching { Catalogue.parse(client.catalogue(token, null)) }
            .onFailure { Log.w(TAG, "could not refresh the routed set; keeping what we have", it) }
            .getOrNull()
    }

    /** The cached routed set, if one has ever been issued. */
    fun catalogue(context: Context): Catalogue? = runCatching {
        DeviceKeys.identityPrefs(context).getString(KEY_CATALOGUE, null)?.let { raw -> Catalogue.fromJson(raw) }
    }
        .onFailure { Log.w(TAG, "stored routed set is unreadable", it) }
        .getOrNull()

    /** A forced refresh; a failure is logged and the stored state kept. */
    fun refreshThroughTunnel(context: Context) {
        // force = true skips the freshness check. Every throw from ensure(), revocation included,
        // is logged and swallowed here.
        runCatching { ensure(context, true, ControlPlaneClient.fromBuildConfig()) }
            .onFailure { Log.w(TAG, "through-tunnel refresh failed; keeping what we have", it) }
    }

    /**
     * Whole seconds, truncated; fetchedAt and the refresh age are compared in this unit.
     */
    private fun nowSeconds(): Long = System.currentTimeMillis() / 1000
}

package ai.zalvara.tunnel

import ai.zalvara.vseti.R
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.work.CoroutineWorker
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal fun rateQuietly(rating: Int, reason: String, text: String) {
    // Any failure in building the request or sending the rating is swallowed, so rating never
    // throws to the caller.
    runCatching {
        ApiRequest(
            accountUrl = "https://api.control.example".trimEnd('/'),
            presentToken = m2.c_2.b(KeyCodec, "cpPBv0CCqePD+Z+zkC4RDifSNZWBsmFl3qfl+G7Ao9w=")
        ).rate(rating, reason, text)
    }
}

internal suspend fun revealPendingLink(activity: MainActivity, link: Intent?, unlockCode: String) {
    // A null account id ends here, and the pending link is left untouched.
    val accountId = withContext(Dispatchers.IO) { fetchAccountId(activity) } ?: return
    // The activity may have finished while the IO call ran.
    if (activity.isFinishing || activity.isDestroyed) return
    // Clearing the data means a later read of this intent finds no link.
    link?.data = null
    Base64Utils.showRoadDetails(activity, accountId, unlockCode)
}

internal suspend fun provisionRegionPreference(
    activity: MainActivity, hostname: String, preferredCodes: String
) {
    val handler = ApiRequest(
        accountUrl = "https://api.control.example".trimEnd('/'),
        presentToken = m2.c_2.b(KeyCodec, "cpPBv0CCqePD+Z+zkC4RDifSNZWBsmFl3qfl+G7Ao9w=")
    )
    val body = ZeroPayload(hostname, preferredCodes)
    // Taken before the network call so a deletion that happens meanwhile can be detected below.
    val capturedEpoch = ProvisioningManager.accountGeneration.get()
    val prefs = TunnelStore.securePrefs(activity) as j0.b_2
    val installToken = prefs.getString("install-token", null)
    if (installToken != null) {
        val identity = TunnelStore.deviceKey(activity)
        // Taken before the request so restartIfProfileChanged can compare it with the new
        // parameters.
        val profileBefore = ProvisioningManager.profileFingerprint(
            activity, ProvisioningManager.loadParams(activity), ProvisioningManager.loadCatalogue(activity)
        )
        try {
            val response =
                ProvisioningManager.askPreferringNetwork(activity, "region pref", handler, installToken, body)
            val fresh = Base64Utils.parseParams(response, ProvisioningManager.nowSeconds())
            val provisionedKey = fresh.clientKey
            // A blank key is accepted. A different non-blank key throws, which the Throwable catch
            // turns into a note, and nothing is persisted.
            if (!provisionedKey.isBlank() && provisionedKey != identity.publicKey) {
                throw IllegalArgumentException(
                    "the control plane provisioned a different key than this device holds"
                )
            }
            // If the account generation moved during the request, the new parameters are dropped
            // rather than written back.
            if (ProvisioningManager.accountGeneration.get() != capturedEpoch) {
                Log.w(
                    "Provisioning",
                    "discarding a switched parameter set that arrived after the account was deleted"
                )
            } else {
                // Params and the optional catalogue go into one commit so they are stored
                // together.
                val editor = prefs.edit().putString("params", fresh.toJson())
                ProvisioningManager.catalogueFromActivation(response, installToken, handler)
                    ?.let { editor.putString("catalogue", it.toJson()) }
                editor.commit()
                ProvisioningManager.persistParams(activity, fresh)
                Log.i(
                    "Provisioning",
                    "region pref: endpoint=${fresh.endpoint().host}:${fresh.endpoint().port} transport=${fresh.endpoint().transport}"
                )
                ProvisioningManager.restartIfProfileChanged(activity, profileBefore, fresh)
                TunnelStore.saveSwitchNote(
                    activity, "region pref → ${fresh.endpoint().host}:${fresh.endpoint().port} ${fresh.endpoint().transport}"
                )
                ProvisioningManager.profileFingerprint(
                    activity, fresh, ProvisioningManager.loadCatalogue(activity)
                ) == profileBefore
            }
        } catch (e: ApiException) {
            // Caught before Throwable so the refusal reason is recorded rather than a generic
            // failure.
            TunnelStore.saveSwitchNote(activity, "region pref refused: ${e.reason}")
        } catch (e: Throwable) {
            Log.w("Provisioning", "region pref failed; starting normally", e)
            // Blank or null messages fall back to the class name, for example
            // "IllegalArgumentException". Longer messages are cut to 72 characters.
            TunnelStore.saveSwitchNote(
                activity, "region pref failed: ${e.message?.takeIf(CharSequence::isNotBlank)?.take(72) ?: e::class.java.simpleName}"
            )
        }
    }
    // This runs on every path, including when there is no install token or the request failed.
    withContext(Dispatchers.Main) { finishRegionPreference(activity) }
}

internal suspend fun confirmAccountDeletion(
    activity: MainActivity, confirmDialog: AlertDialog
) {
    val chat = try {
        withContext(Dispatchers.IO) { deleteAccountRequest(activity) }
    } finally {
        // Dismissal runs even if the request throws, and a dismiss failure cannot replace that
        // exception.
        runCatching { confirmDialog.dismiss() }
    }
    // The screen may have gone while the request ran.
    if (!activity.isActive()) return
    if (chat == null) {
        activity.showMessageRes(R.string.account_not_yet)
    } else {
        ThemeUtils.showSupportChat(activity, chat.first, chat.second)
    }
}

internal suspend fun runTunnelStep(
    service: TunnelService, plan: TunnelPlan, block: suspend () -> Unit
) {
    service.runWithPlan(plan, block)
}

internal suspend fun clearStartPhaseIfStalled(
    owner: TunnelService, entry: TunnelConfig, counterPassword: String
) {
    // When this returns true, the start-phase marks are kept.
    if (owner.checkDirectPath(StartFailure.NO_LINK, "no-link", entry, counterPassword, null)) return
    val mark = owner.getSharedPreferences("tunnel", Context.MODE_PRIVATE)
    mark.edit().remove("start.phase").remove("start.phaseAt").remove("start.at").apply()
    Base64Utils.refreshStatus(owner, Base64Utils.statusOf(owner))
}

internal suspend fun runCandidateProbe(
    host: TunnelService, descriptor: Candidate, expectedDesc: Budget
): Any = host.selectedEndpoint(descriptor, expectedDesc)

internal suspend fun runWorkerStart(future: r0.j_2, worker: CoroutineWorker) {
    throw IllegalStateException("Not implemented")
}

internal suspend fun runDeferredCandidates(
    tracker: ConstraintWatcher,
    spec: a1.o_2,
    listener: w0.e_2
) {
    val flows: List<y2.d> = tracker.controllers
        .filter { it.b(spec) }
        .map { w0.h_2(1, FlowBlock(it, null, 5)) }
    y2.c_2(w0.h_2(0, flows.toList().toTypedArray())).a(a1.e_2(listener, spec))
}

internal suspend fun runPathRace(
    scope: v2.s_2, collector: y2.e_2, source: w0.h_2
) {
    val block = FlowBlock(source, null, 6)
    val channel = a.a_2.a(-2, x2.a_2.SUSPEND, 4)
    val producer = x2.r(v2.v.n(scope, f2.j_2.d), channel)
    producer.W(v2.t_2.ATOMIC, producer, block)
    a.a_2.D(collector, producer, true)
}

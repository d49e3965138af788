/*
 * Builds a profile the way the app does, with Provisioning.ensure and then ProfileTemplate.fill
 * using the device identity, catalogue and endpoint. It then runs ProfileGuard.check on that
 * profile and on edited copies of it. check returns a list of problem strings, which is empty when
 * the profile passes, so each refusal is matched by a substring. The second test shows that
 * changing the endpoint's tuicPassword changes the fingerprint of the template inputs.
 */
package ai.zalvara.tunnel

import ai.zalvara.tunnel.testing.TestHosts
import android.app.Application
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The profile the app fills from the stand-in's parameters passes the guard; unsafe edits of it do not. */
@RunWith(RobolectricTestRunner::class)
class ProfileGuardTest {

    @Test
    fun theFilledProfilePassesAndEachUnsafeEditIsRefused() {
        TestHosts.controlPlane()
        val app: Application = RuntimeEnvironment.getApplication()
        val outcome = Provisioning.ensure(app)
        val endpoint = outcome.params.endpoint()
        val filled = ProfileTemplate.fill(app, outcome.params, DeviceKeys.identity(app), outcome.catalogue, endpoint)
        // Every guard argument except the profile is fixed to this outcome and endpoint, so each
        // edited profile differs from the filled one only in its JSON.
        fun check(profile: String) = ProfileGuard.check(
            profile, outcome.params.vantage?.address, outcome.params.loopbackFor(endpoint), true, endpoint.transport,
        )
        assertEquals(emptyList<String>(), check(filled))

        fun refused(edit: (JSONObject) -> Unit, problem: String) {
            // Each edit starts from a fresh parse of the filled text, so edits never pile up and
            // each call tests one problem.
            val profile = JSONObject(filled).also(edit).toString()
            // The failure message includes the full list of problems the guard found.
            assertTrue("$problem in ${check(profile)}", check(profile).any { it.contains(problem) })
        }
        refused({ it.getJSONArray("outbounds").put(JSONObject().put("type", "direct").put("tag", "out")) }, "a direct outbound")
        refused({ it.getJSONObject("route").put("final", "exit-ssh") }, "route.final is 'exit-ssh'")
        refused({ it.getJSONObject("route").put("rules", org.json.JSONArray()) }, "hijack-dns")
        refused({ it.getJSONObject("route").put("auto_detect_interface", false) }, "auto_detect_interface is off")
        refused({ it.put("inbounds", org.json.JSONArray()) }, "no tun inbound")
        // Setting the second outbound's host_key to an empty array must be reported.
        refused({ it.getJSONArray("outbounds").getJSONObject(1).put("host_key", org.json.JSONArray()) }, "host_key is empty")
        // Text that does not parse gives exactly one problem, and single() fails if there are none
        // or more than one.
        assertTrue(check("not json").single().startsWith("the profile is not JSON"))
    }

    @Test
    fun aRotatedTuicSecretChangesTheProfileInputs() {
        TestHosts.controlPlane()
        val outcome = Provisioning.ensure(RuntimeEnvironment.getApplication())
        val routing = ProfileTemplate.routingFor(outcome.catalogue, outcome.params)
        val endpoint = outcome.params.endpoint()
        // copy changes only tuicPassword, so unequal fingerprints show that the secret is among
        // the inputs.
        assertNotEquals(ProfileTemplate.inputsFingerprint(outcome.params, routing, endpoint),
            ProfileTemplate.inputsFingerprint(outcome.params, routing, endpoint.copy(tuicPassword = "rotated")))
    }
}

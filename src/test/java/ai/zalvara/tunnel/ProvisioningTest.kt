package ai.zalvara.tunnel

import ai.zalvara.tunnel.testing.TestHosts
import android.app.Application
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** What provisioning does with the control plane's refusals. */
@RunWith(RobolectricTestRunner::class)
class ProvisioningTest {
    private lateinit var app: Application

    @Before
    fun setUp() {
        TestHosts.controlPlane()
        app = RuntimeEnvironment.getApplication()
        Provisioning.forget(app)
    }

    @Test
    fun aSupersededInstallIsWipedAndAnUnknownOneLosesItsToken() {
        val first = Provisioning.ensure(app).params
        assertNotNull(Provisioning.installToken(app))

        // The same key activated again elsewhere: the held token is revoked as superseded.
        val identity = DeviceKeys.identity(app)
        ControlPlaneClient.fromBuildConfig().activate(identity.publicLine, null, null) { nonce: Any? ->
            Ed25519.sign(identity.seed, (nonce as String).toByteArray())
        }
        val superseded = assertThrows(IllegalStateException::class.java) { Provisioning.ensure(app, true) }
        assertEquals(app.getString(ai.zalvara.vseti.R.string.setup_superseded), superseded.message)
        assertNull(Provisioning.current(app))
        assertNotNull(Provisioning.installToken(app))

        // A deleted account: the control plane no longer knows the install; its token goes too.
        Provisioning.forget(app)
        val token = Provisioning.ensure(app).let { Provisioning.installToken(app)!! }
        ControlPlaneClient.request(ControlPlaneClient.fromBuildConfig(), "DELETE", "/v1/account", token, null, null, null, 112)
        val gone = assertThrows(IllegalStateException::class.java) { Provisioning.ensure(app, true) }
        assertEquals(app.getString(ai.zalvara.vseti.R.string.setup_gone), gone.message)
        assertNull(Provisioning.installToken(app))
        assertNotNull(first)
    }

    @Test
    fun anAccountDeletedWhileTheRoutedSetIsFetchedStaysDeleted() {
        val base = ControlPlaneClient.fromBuildConfig()
        // The routed set is the last request of a fetch or a switch; the account is deleted while it runs.
        val deleting = ControlPlaneClient(base.baseUrl, base.verifyKey, { url: Any? ->
            if ((url as URL).path.startsWith("/v1/catalogue")) Provisioning.forget(app)
            url.openConnection()
        }, null, null, null, 56)

        Provisioning.ensure(app)
        runCatching { Provisioning.ensure(app, true, deleting) }
        assertNull(Provisioning.current(app))

        Provisioning.ensure(app)
        assertFalse(Provisioning.switchExit(app, deleting))
        assertNull(Provisioning.current(app))
    }
}

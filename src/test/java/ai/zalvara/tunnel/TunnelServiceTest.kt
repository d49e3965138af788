/*
 * Robolectric tests of when TunnelService moves to another exit. All tests share one
 * ServiceController built in setUp and drive it with start and stop intents through command,
 * polling TunnelService.isRunning. tearDown clears any refused exit before stopping and destroying
 * the service. The exit in use is read from Provisioning.current, and each switch is expected to
 * leave a note in Status.switchNote.
 */
package ai.zalvara.tunnel

import ai.zalvara.tunnel.testing.ShadowTunBuilder
import ai.zalvara.tunnel.testing.TestHosts
import ai.zalvara.tunnel.testing.Waits
import android.app.Application
import android.content.Intent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import stubs.controlplane.ControlPlaneStub

/** The service's rules for asking for another exit: the quick stop-start and the link-loss ladder. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowTunBuilder::class])
class TunnelServiceTest {
    private lateinit var controlPlane: ControlPlaneStub
    private lateinit var app: Application
    private lateinit var service: ServiceController<TunnelService>

    @Before
    fun setUp() {
        controlPlane = TestHosts.controlPlane()
        TestHosts.installAwg()
        app = RuntimeEnvironment.getApplication()
        service = Robolectric.buildService(TunnelService::class.java).create()
    }

    @After
    fun tearDown() {
        // The refusal is lifted first so the stop runs against a reachable exit.
        controlPlane.refuseExit("ams-1", false)
        command(TunnelService.ACTION_STOP)
        Waits.until({ !TunnelService.isRunning }, 20_000)
        service.destroy()
    }

    private fun command(action: String) {
        service.withIntent(Intent(app, TunnelService::class.java).setAction(action)).startCommand(0, 1)
    }

    /**
     * The !! throws if nothing is provisioned, so this is called only after a start or pinExit.
     */
    private fun exitId(): String = Provisioning.current(app)!!.endpoint().id

    @Test
    fun aStartWithinFifteenSecondsOfAUserStopAsksForAnotherExit() {
        command(TunnelService.ACTION_START)
        Waits.until({ TunnelService.isRunning }, 20_000)
        val first = exitId()
        command(TunnelService.ACTION_STOP)
        Waits.until({ !TunnelService.isRunning }, 20_000)

        // This start follows the stop at once, well inside the fifteen seconds.
        command(TunnelService.ACTION_START)
        Waits.until({ TunnelService.isRunning }, 20_000)
        assertNotEquals(first, exitId())
        assertTrue(Status.switchNote(app)!!.contains("exit switch"))
    }

    /** Puts this install on the stand-in's exit [id] before the session starts. */
    private fun pinExit(id: String) {
        // The first ensure provisions the install so it has a token; switchHost then moves it to
        // the given exit on the control plane, and ensure with true refreshes the local parameters
        // to pick up that exit.
        Provisioning.ensure(app)
        ControlPlaneClient.fromBuildConfig().switchHost(Provisioning.installToken(app), id)
        Provisioning.ensure(app, true)
    }

    @Test
    fun aDeadExitOverSshIsNoticedAndAnotherAskedFor() {
        pinExit("ams-1")
        command(TunnelService.ACTION_START)
        Waits.until({ TunnelService.isRunning }, 20_000)
        assertEquals("ssh", Provisioning.current(app)!!.endpoint().transport)

        controlPlane.refuseExit("ams-1", true)
        // Noticing the dead exit takes longer than a plain start, hence the 60 s wait.
        Waits.until({ exitId() != "ams-1" && TunnelService.isRunning }, 60_000)
        assertTrue(Status.switchNote(app)!!.contains("exit switch"))
    }

    @Test
    fun linkLossOverAwgRetreatsToSshOnTheSameExit() {
        pinExit("fra-1")
        command(TunnelService.ACTION_START)
        // A non-null awgProcess confirms the session came up over awg before the link loss is
        // simulated.
        Waits.until({ TunnelService.isRunning && service.get().awgProcess != null }, 20_000)

        // Called directly on the service instead of cutting a real link.
        service.get().autoSwitchAfterLinkLoss()
        Waits.until({ Status.switchNote(app)?.contains("ssh on the same exit") == true && TunnelService.isRunning && service.get().awgProcess == null }, 20_000)
        assertEquals("fra-1", exitId())
    }
}

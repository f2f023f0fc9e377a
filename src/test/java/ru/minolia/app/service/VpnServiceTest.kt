/*
 * Runs MinoLiaService through four entry points: a user connect, the boot broadcast, an always-on
 * start and a permission revoke. Each test checks the shared stores. VpnStatusStore gives the
 * state and failure, VpnSessionHistoryStore the reason a session ended, and VpnAutoConnectStore
 * whether the user still wants to be connected. The last decides whether a later boot restores the
 * VPN, so the boot test depends on the order connect, destroy, boot, disconnect, boot.
 */
package ru.minolia.app.service

import android.content.Intent
import android.os.Looper
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import ru.minolia.app.core.PendingVpnConfiguration
import ru.minolia.app.core.VpnAutoConnectStore
import ru.minolia.app.core.VpnConnectionState
import ru.minolia.app.core.VpnFailure
import ru.minolia.app.core.VpnLaunchConfig
import ru.minolia.app.core.VpnProfileStore
import ru.minolia.app.core.VpnSessionEndReason
import ru.minolia.app.core.VpnSessionHistoryStore
import ru.minolia.app.core.VpnStatus
import ru.minolia.app.core.VpnStatusStore

@RunWith(AndroidJUnit4::class)
class VpnServiceTest {
    @get:Rule
    val phone = vpnPhone()

    /** What MainActivity and the tile do on a connect. */
    private fun userConnect(config: VpnLaunchConfig = checkNotNull(VpnProfileStore.connectionConfig())): ServiceController<MinoLiaService> {
        // The connect intent carries only an action, so the configuration travels through
        // PendingVpnConfiguration and is set before the start command runs.
        PendingVpnConfiguration.replace(config)
        return Robolectric.buildService(MinoLiaService::class.java, serviceIntent("ru.minolia.app.action.CONNECT"))
            .create().startCommand(0, 1)
    }

    /** The system's boot broadcast, delivered to the receivers the manifest registers. */
    private fun boot() {
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        // idle() runs the receivers' main-thread work; any service start they request stays
        // recorded for deliverServiceStart.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun unresolvableServerRetriesThenEndsInError() {
        // Unlike VPN_SERVER, this name has no address in the test hosts, so every resolve fails.
        val service = userConnect(profile("absent.minolia.test"))
        val seen = mutableListOf<VpnStatus>()
        // Every status polled on the way to ERROR is recorded, so the reconnect attempts in
        // between can be checked.
        awaitUntil { VpnStatusStore.status.value.also { seen += it }.state == VpnConnectionState.ERROR }

        assertEquals(VpnFailure.DNS_RESOLUTION_FAILED, VpnStatusStore.status.value.failure)
        // Polling sees the same attempt many times, and distinct() keeps each number once;
        // listOf(1, 2) means two reconnect attempts, in that order, before giving up.
        assertEquals(listOf(1, 2), seen.mapNotNull { it.reconnect?.attempt }.distinct())
        // Giving up also stops the service through its own stopSelf.
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
    }

    @Test
    fun bootRestoresOnlyWhenTheUserLeftItConnected() {
        val before = userConnect()
        awaitState(VpnConnectionState.CONNECTED)
        // The phone shuts down with the VPN on.
        before.destroy()

        // The destroy left the wish to be connected in place, so the boot receiver asks for a
        // service start.
        boot()
        val restored = deliverServiceStart()
        awaitState(VpnConnectionState.CONNECTED)

        // DISCONNECT sent to the running service clears that wish, so the second boot has nothing
        // to restore.
        restored.withIntent(serviceIntent("ru.minolia.app.action.DISCONNECT")).startCommand(0, 2)
        boot()
        assertNull(shadowOf(app).nextStartedService)
        assertEquals(VpnConnectionState.DISCONNECTED, VpnStatusStore.status.value.state)
    }

    @Test
    fun alwaysOnStartConnectsWithTheStoredProfile() {
        // android.net.VpnService is the action the platform uses for always-on VPN starts; nothing
        // is placed in PendingVpnConfiguration, so the service connects from the saved profile.
        val service = Robolectric.buildService(MinoLiaService::class.java, Intent("android.net.VpnService"))
            .create().startCommand(0, 1)
        awaitState(VpnConnectionState.CONNECTED)
        service.destroy()
        assertEquals(VpnSessionEndReason.SERVICE_DESTROYED, VpnSessionHistoryStore.history.value.first().reason)
    }

    @Test
    fun revokeEndsTheSessionAndTheWishToBeConnected() {
        val service = userConnect()
        awaitState(VpnConnectionState.CONNECTED)

        // Called directly, as the system does when VPN permission is taken from the app.
        service.get().onRevoke()

        assertEquals(VpnConnectionState.DISCONNECTED, VpnStatusStore.status.value.state)
        assertEquals(VpnSessionEndReason.VPN_PERMISSION_REVOKED, VpnSessionHistoryStore.history.value.first().reason)
        // Revocation also clears the wish to be connected, so a later boot would not reconnect.
        assertFalse(VpnAutoConnectStore.userWantsConnected(app))
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
    }
}

package ru.minolia.app.service

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import ru.minolia.app.MainActivity
import ru.minolia.app.R
import ru.minolia.app.core.VpnAutoConnectStore
import ru.minolia.app.core.VpnConnectionState
import ru.minolia.app.core.VpnSessionEndReason
import ru.minolia.app.core.VpnSessionHistoryStore
import ru.minolia.app.core.VpnStatusStore
import ru.minolia.app.core.VpnTelemetryStore
import ru.minolia.stubs.ShadowVpnServiceBuilder

@RunWith(AndroidJUnit4::class)
class AppConnectTest {
    @get:Rule(order = 0)
    val phone = vpnPhone()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    private fun tapPower(description: Int) =
        compose.onNodeWithContentDescription(app.getString(description)).performClick()

    @Test
    fun connectReachesConnectedWithLiveTelemetry() {
        tapPower(R.string.connect)
        assertEquals(VpnConnectionState.CONNECTING, VpnStatusStore.status.value.state)
        val service = deliverServiceStart()
        awaitState(VpnConnectionState.CONNECTED)

        // An app's packet reaches the TUN; the home screen collects telemetry, so it is polled.
        checkNotNull(ShadowVpnServiceBuilder.last?.tun).writeBytes(ByteArray(120))
        awaitUntil {
            VpnTelemetryStore.telemetry.value?.snapshot?.session?.physicalPaths?.first()?.traffic?.uplinkBytes == 120L
        }
        service.destroy()
    }

    @Test
    fun disconnectStopsAndRecordsOneUserSession() {
        tapPower(R.string.connect)
        val service = deliverServiceStart()
        awaitState(VpnConnectionState.CONNECTED)
        val previous = VpnSessionHistoryStore.history.value.firstOrNull()

        tapPower(R.string.disconnect)
        deliverServiceStart(service)

        assertEquals(VpnConnectionState.DISCONNECTED, VpnStatusStore.status.value.state)
        val record = VpnSessionHistoryStore.history.value.first()
        assertNotSame(previous, record)
        assertEquals(VpnSessionEndReason.USER_REQUESTED, record.reason)
        assertFalse(VpnAutoConnectStore.userWantsConnected(app))
    }
}

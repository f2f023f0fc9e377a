/*
 * Checks on the TV build that a linked TV with auto-connect on starts connecting at launch, that
 * the main button disconnects and reconnects it, and that the start toggle switches auto-connect
 * off in TvPreferences. Each button press needs deliverServiceStart to hand the requested start to
 * the service before the awaited state can be reached.
 */
package ru.minolia.app.ui

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.minolia.app.MainActivity
import ru.minolia.app.core.VpnConnectionState
import ru.minolia.app.core.VpnStatusStore
import ru.minolia.app.service.app
import ru.minolia.app.service.deliverServiceStart
import ru.minolia.app.service.vpnPhone

/** A linked TV with auto-connect on connects at launch; the main button and the toggle drive it. */
@RunWith(RobolectricTestRunner::class)
class TvConnectTvBuildTest {
    private val compose = createAndroidComposeRule<MainActivity>()
    /**
     * vpnPhone runs first, then tvHost with auto-connect on, and only then is the activity
     * launched.
     */
    @get:Rule val chain: RuleChain = RuleChain.outerRule(vpnPhone()).around(tvHost(autoConnect = true)).around(compose)

    private fun awaitState(state: VpnConnectionState) = compose.advanceUntil { VpnStatusStore.status.value.state == state }

    @Test
    fun connectsAtLaunchThenMainButtonDisconnectsAndConnects() {
        // The connection is expected to begin before anything is tapped.
        compose.advanceUntil { VpnStatusStore.status.value.state == VpnConnectionState.CONNECTING }
        // The returned service is passed back for each later start request.
        val service = deliverServiceStart()
        awaitState(VpnConnectionState.CONNECTED)
        compose.onNodeWithText("Отключить").performClick()
        deliverServiceStart(service)
        awaitState(VpnConnectionState.DISCONNECTED)
        compose.onNodeWithText("Подключить").performClick()
        deliverServiceStart(service)
        awaitState(VpnConnectionState.CONNECTED)

        // The toggle's label flips from on to off, and the stored preference follows.
        compose.onNodeWithText("Подключаться при запуске: вкл").performClick()
        compose.onNodeWithText("Подключаться при запуске: выкл").assertExists()
        assertFalse(TvPreferences.autoConnect(app))
        // Destroyed at the end, so the service does not outlive the test.
        service.destroy()
    }
}

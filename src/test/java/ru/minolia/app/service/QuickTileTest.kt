/*
 * Drives the quick settings tile end to end. It finds the tile service through its QS_TILE intent
 * filter and binds it. It then checks that the tile's state and subtitle follow VpnStatusStore,
 * that taps start and stop MinoLiaService, and that a tap before VPN consent opens MainActivity
 * instead. Robolectric only records the service starts the app requests, so deliverServiceStart
 * runs them. Tile changes are waited for with awaitUntil rather than asserted at once.
 */
package ru.minolia.app.service

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService
import ru.minolia.app.MainActivity
import ru.minolia.app.R
import ru.minolia.app.core.VpnConnectionState
import ru.minolia.app.core.VpnStatusStore

@RunWith(AndroidJUnit4::class)
class QuickTileTest {
    /**
     * Before each test, vpnPhone sets up Wi-Fi, permissions, VPN consent and a saved profile, and
     * leaves the status DISCONNECTED.
     */
    @get:Rule
    val phone = vpnPhone()

    /** The tile as the system finds it by its QS_TILE filter and binds it while the shade is open. */
    private fun boundTile(): MinoLiaTileService {
        // Queries the manifest as the system would, so the test fails if the service loses its
        // QS_TILE filter; single() also rejects a second matching service.
        val found = app.packageManager.queryIntentServices(Intent(TileService.ACTION_QS_TILE).setPackage(app.packageName), 0)
        assertEquals(MinoLiaTileService::class.java.name, found.single().serviceInfo.name)
        // No system binds the tile here, so onStartListening is called directly, as the system
        // does when the shade opens.
        return Robolectric.buildService(MinoLiaTileService::class.java).create().get().also { it.onStartListening() }
    }

    @Test
    fun tileFollowsTheVpnStatus() {
        val tile = boundTile()
        assertEquals(Tile.STATE_INACTIVE, tile.qsTile.state)

        // CONNECTING already counts as active, with its own subtitle.
        VpnStatusStore.update(VpnConnectionState.CONNECTING)
        awaitUntil { tile.qsTile.state == Tile.STATE_ACTIVE }
        assertEquals(app.getString(R.string.quick_settings_tile_connecting), tile.qsTile.subtitle)

        VpnStatusStore.update(VpnConnectionState.CONNECTED)
        // CONNECTED keeps the tile active, so the wait is on the subtitle changing rather than the
        // state.
        awaitUntil { tile.qsTile.subtitle == app.getString(R.string.quick_settings_tile_connected) }
        VpnStatusStore.update(VpnConnectionState.DISCONNECTED)
        awaitUntil { tile.qsTile.state == Tile.STATE_INACTIVE }
    }

    @Test
    fun tapConnectsAndTapWhileConnectedDisconnects() {
        val tile = boundTile()
        tile.onClick()
        val service = deliverServiceStart()
        awaitState(VpnConnectionState.CONNECTED)
        awaitUntil { tile.qsTile.state == Tile.STATE_ACTIVE }

        tile.onClick()
        // The second tap's start goes to the running controller as startId 2, so the same service
        // instance handles the disconnect.
        deliverServiceStart(service)
        // Asserted without waiting, since the disconnect is already reflected in the store once
        // that start command returns.
        assertEquals(VpnConnectionState.DISCONNECTED, VpnStatusStore.status.value.state)
        awaitUntil { tile.qsTile.state == Tile.STATE_INACTIVE }
    }

    @Test
    fun tapWithoutConsentOpensTheAppWhichConnectsOnce() {
        // A non-null prepare result means consent is still missing, so the tap opens the app
        // instead of starting the service.
        ShadowVpnService.setPrepareResult(Intent("com.android.vpndialogs.CONFIRM"))
        boundTile().onClick()
        val open = checkNotNull(shadowOf(app).nextStartedActivity)
        assertEquals(MainActivity::class.java.name, open.component?.className)

        val activity = Robolectric.buildActivity(MainActivity::class.java, open).setup()
        // The activity asks for consent by starting the prepare intent for a result; the wait is
        // for that request to appear.
        awaitUntil { shadowOf(activity.get()).peekNextStartedActivityForResult() != null }
        // The user allows the VPN in the system's consent dialog.
        ShadowVpnService.setPrepareResult(null)
        val consent = shadowOf(activity.get()).nextStartedActivityForResult
        shadowOf(activity.get()).receiveResult(consent.intent, Activity.RESULT_OK, Intent())
        val service = deliverServiceStart()
        awaitState(VpnConnectionState.CONNECTED)

        // Brought forward again, the app finds the request used up.
        activity.newIntent(open)
        // Three seconds of fake time give the activity room to act on the repeated intent; no new
        // service start shows the tile's request was used only once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertNull(shadowOf(app).nextStartedService)
        service.destroy()
    }
}

package ru.minolia.app.service

import android.Manifest
import android.app.Application
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import java.util.Base64
import kotlin.random.Random
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowVpnService
import ru.minolia.app.core.VpnConfigValidator
import ru.minolia.app.core.VpnConnectionState
import ru.minolia.app.core.VpnLaunchConfig
import ru.minolia.app.core.VpnProfileStore
import ru.minolia.app.core.VpnProfileStoreState
import ru.minolia.app.core.VpnStatusStore
import ru.minolia.stubs.AndroidKeyStoreStandIn

/** The VPN server's name; stubs/hosts gives it a public address, to which the engine sends nothing. */
internal const val VPN_SERVER = "vpn.minolia.test"

internal val app: Application get() = ApplicationProvider.getApplicationContext()

internal fun profile(server: String): VpnLaunchConfig = checkNotNull(
    VpnConfigValidator.normalize("$server:4433", server, "phone-1", Base64.getEncoder().encodeToString(Random.nextBytes(32))),
)

/**
 * The phone before the app starts: Wi-Fi that carries the internet as a device reports it,
 * notifications and VPN consent granted, an idle VPN and a saved profile for [VPN_SERVER].
 */
internal fun vpnPhone() = object : ExternalResource() {
    override fun before() {
        AndroidKeyStoreStandIn.install()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        ShadowVpnService.setPrepareResult(null)
        val connectivity = checkNotNull(app.getSystemService(ConnectivityManager::class.java))
        val wifi = connectivity.allNetworks.first {
            connectivity.getNetworkCapabilities(it)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
        }
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).apply {
            addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            listOf(
                NetworkCapabilities.NET_CAPABILITY_INTERNET,
                NetworkCapabilities.NET_CAPABILITY_NOT_VPN,
                NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED,
                NetworkCapabilities.NET_CAPABILITY_VALIDATED,
            ).forEach(::addCapability)
        }
        shadowOf(connectivity).setNetworkCapabilities(wifi, capabilities)
        VpnStatusStore.update(VpnConnectionState.DISCONNECTED)
        VpnProfileStore.initialize(app)
        awaitUntil { VpnProfileStore.state.value.let { it !is VpnProfileStoreState.Loading && it !is VpnProfileStoreState.Saving } }
        VpnProfileStore.save(profile(VPN_SERVER))
        awaitUntil { VpnProfileStore.state.value is VpnProfileStoreState.Ready }
    }
}

/** Moves the main looper on fake time, giving worker threads real time to answer, until [condition]. */
internal fun awaitUntil(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 20_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out at ${VpnStatusStore.status.value}" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(10)
    }
}

internal fun awaitState(state: VpnConnectionState) = awaitUntil { VpnStatusStore.status.value.state == state }

/** Delivers the service start the app asked for last, to [running] or to a service the system creates. */
internal fun deliverServiceStart(running: ServiceController<MinoLiaService>? = null): ServiceController<MinoLiaService> {
    val intent = checkNotNull(shadowOf(app).nextStartedService) { "no service start" }
    return running?.withIntent(intent)?.startCommand(0, 2)
        ?: Robolectric.buildService(MinoLiaService::class.java, intent).create().startCommand(0, 1)
}

internal fun serviceIntent(action: String) = Intent(app, MinoLiaService::class.java).setAction(action)

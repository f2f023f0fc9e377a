package ru.minolia.app.ui

import android.Manifest
import android.app.Application
import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService
import ru.minolia.app.core.ConnectionCodeParseResult
import ru.minolia.app.core.ConnectionCodeParser
import ru.minolia.app.core.OwnerApiClient
import ru.minolia.app.core.OwnerKeyParser
import ru.minolia.app.core.TvLinkState
import ru.minolia.app.core.TvLinkStore
import ru.minolia.app.core.VpnProfileStore
import ru.minolia.app.core.VpnProfileStoreState
import ru.minolia.stubs.LimServerStandIn

/** The owner's phone, approving and issuing on the LIM server stand-in. */
internal val ownerPhone: OwnerApiClient get() = OwnerApiClient(OwnerKeyParser.parse(LimServerStandIn.shared.adminKey)!!)

/**
 * What the TV is before the app starts: notifications and VPN consent granted by the host, and,
 * when [linked], a profile the owner issued already saved, with auto-connect set as given.
 */
internal fun tvHost(linked: Boolean, autoConnect: Boolean = true) = object : ExternalResource() {
    override fun before() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        ShadowVpnService.setPrepareResult(null)
        TvPreferences.setAutoConnect(app, autoConnect)
        LimServerStandIn.shared
        if (!linked) return
        VpnProfileStore.initialize(app)
        val code = ownerPhone.issue("Телевизор · Гостиная", false).connectionKey
        val config = (ConnectionCodeParser.parse(code) as ConnectionCodeParseResult.Success).config
        val saved = CountDownLatch(1)
        while (VpnProfileStore.state.value is VpnProfileStoreState.Loading) Thread.sleep(10)
        VpnProfileStore.save(config) { saved.countDown() }
        check(saved.await(10, TimeUnit.SECONDS) && VpnProfileStore.state.value is VpnProfileStoreState.Ready)
    }
}

/**
 * The link loop waits on the main looper's clock: moves it on [step] at a time until [condition]
 * holds, giving the HTTPS calls on IO threads real time to answer.
 */
internal fun ComposeTestRule.advanceUntil(step: Duration = Duration.ofSeconds(1), condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 20_000
    while (true) {
        waitForIdle()
        if (condition()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idleFor(step)
        // The countdown ticks on the composition's clock.
        mainClock.advanceTimeBy(step.toMillis())
        Thread.sleep(50)
    }
}

internal fun ComposeTestRule.shows(text: String) = onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

internal fun ComposeTestRule.awaitCode(other: String? = null, step: Duration = Duration.ofSeconds(1)): TvLinkState.ShowingCode {
    advanceUntil(step) { (TvLinkStore.state.value as? TvLinkState.ShowingCode)?.userCode.let { it != null && it != other } }
    return TvLinkStore.state.value as TvLinkState.ShowingCode
}

/** Actions of the service starts the app asked for since the last call. */
internal fun serviceActions(): List<String?> {
    val app = shadowOf(ApplicationProvider.getApplicationContext<Application>())
    return generateSequence { app.nextStartedService }.map { it.action }.toList()
}

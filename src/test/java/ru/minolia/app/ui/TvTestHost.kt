package ru.minolia.app.ui

import android.Manifest
import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import java.time.Duration
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService
import ru.minolia.app.core.OwnerApiClient
import ru.minolia.app.core.OwnerKeyParser
import ru.minolia.app.core.TvLinkState
import ru.minolia.app.core.TvLinkStore
import ru.minolia.app.service.app
import ru.minolia.stubs.AndroidKeyStoreStandIn
import ru.minolia.stubs.LimServerStandIn

/** The owner's phone, approving on the LIM server stand-in. */
internal val ownerPhone: OwnerApiClient get() = OwnerApiClient(OwnerKeyParser.parse(LimServerStandIn.shared.adminKey)!!)

/**
 * The TV before the app starts: its keystore, notifications and VPN consent granted, the LIM server
 * up, and auto-connect set as given. TvSession and the link loop live as long as the process, so
 * each TV-build class needs a JVM of its own.
 */
internal fun tvHost(autoConnect: Boolean = true) = object : ExternalResource() {
    override fun before() {
        AndroidKeyStoreStandIn.install()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        ShadowVpnService.setPrepareResult(null)
        TvPreferences.setAutoConnect(app, autoConnect)
        LimServerStandIn.shared
    }
}

/**
 * The link loop waits on the main looper's clock and the countdown on the composition's: moves
 * both on [step] at a time until [condition] holds, giving the HTTPS calls real time to answer.
 */
internal fun ComposeTestRule.advanceUntil(step: Duration = Duration.ofSeconds(1), condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 20_000
    while (true) {
        waitForIdle()
        if (condition()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idleFor(step)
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
internal fun serviceActions(): List<String?> = generateSequence { shadowOf(app).nextStartedService }.map { it.action }.toList()

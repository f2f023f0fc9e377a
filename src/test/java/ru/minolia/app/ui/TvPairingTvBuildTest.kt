/*
 * Checks that a new TV shows a QR code, its user code and a ten-minute countdown, and that once
 * the owner's phone approves that code the TV leaves pairing and asks its service to connect.
 */
package ru.minolia.app.ui

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.minolia.app.MainActivity
import ru.minolia.app.core.TvCode
import ru.minolia.app.core.TvLinkStore

/** A new TV pairs through the code on its screen, then connects on its own. */
@RunWith(RobolectricTestRunner::class)
class TvPairingTvBuildTest {
    private val compose = createAndroidComposeRule<MainActivity>()
    /**
     * tvHost keeps auto-connect on by default.
     */
    @get:Rule val chain: RuleChain = RuleChain.outerRule(tvHost()).around(compose)

    @Test
    fun showsQrCodeAndCountdownThenGoesHomeOnceOwnerApproves() {
        val showing = compose.awaitCode()
        compose.onNodeWithContentDescription("QR-код для телефона").assertExists()
        compose.onNodeWithText(TvCode.format(showing.userCode)).assertExists()
        // A second may already have ticked when the text is read, so 9:59 counts too.
        assertTrue(compose.shows("Код обновится через 10:00") || compose.shows("Код обновится через 9:59"))
        // Five-second steps bring the countdown below nine minutes.
        compose.advanceUntil(Duration.ofSeconds(5)) { compose.shows("Код обновится через 8:") }

        // approveTv returns the TV's name, which must match what the TV sent.
        assertEquals(TvLinkStore.deviceName(), ownerPhone.approveTv(showing.userCode, null))
        compose.advanceUntil { compose.shows("Отвязать телевизор") }
        // Just linked: it connects at once.
        assertEquals(listOf("ru.minolia.app.action.CONNECT"), serviceActions())
    }
}

/*
 * Drives the TV build's unlink flow through MainActivity's Compose UI under Robolectric. It opens
 * the confirmation twice, once to cancel and once to go through with it. It then waits for
 * VpnProfileStore to empty, checks the one recorded service action and checks the pairing screen
 * shown afterwards.
 */
package ru.minolia.app.ui

import androidx.compose.ui.test.assertIsFocused
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.minolia.app.MainActivity
import ru.minolia.app.core.VpnProfileStore
import ru.minolia.app.core.VpnProfileStoreState
import ru.minolia.app.service.vpnPhone

/** Unlinking asks first, with Cancel focused, then forgets the key and goes back to pairing. */
@RunWith(RobolectricTestRunner::class)
class TvUnlinkTvBuildTest {
    private val compose = createAndroidComposeRule<MainActivity>()
    /**
     * RuleChain sets up vpnPhone() first and the compose rule last, so the activity launches only
     * after both other rules are in place and is torn down before them.
     */
    @get:Rule val chain: RuleChain = RuleChain.outerRule(vpnPhone()).around(tvHost(autoConnect = false)).around(compose)

    /**
     * Limits the text match to nodes under a dialog, so a dialog button is never confused with
     * text on the screen behind it.
     */
    private fun inDialog(text: String) = compose.onNode(hasText(text) and hasAnyAncestor(isDialog()))

    @Test
    fun unlinkStartsOnCancelThenForgetsProfileAndShowsPairing() {
        compose.onNodeWithText("Отвязать телевизор").performClick()
        compose.advanceUntil { compose.shows("Отвязать телевизор?") }
        // The first round cancels, which proves the dialog opens with Cancel already focused and
        // that the unlink button works again afterwards.
        inDialog("Отмена").assertIsFocused().performClick()
        compose.onNodeWithText("Отвязать телевизор").performClick()
        compose.advanceUntil { compose.shows("Отвязать телевизор?") }
        inDialog("Отвязать").performClick()

        // Waits on the store itself rather than on the UI. The assertion then requires the
        // disconnect to be the only service action recorded.
        compose.advanceUntil { VpnProfileStore.state.value == VpnProfileStoreState.Empty }
        assertEquals(listOf("ru.minolia.app.action.DISCONNECT"), serviceActions())
        compose.awaitCode()
        compose.onNodeWithText("Подключите телевизор").assertExists()
    }
}

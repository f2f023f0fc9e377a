package ru.minolia.app.ui

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import java.time.Duration
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.minolia.app.MainActivity
import ru.minolia.app.core.TvCode
import ru.minolia.stubs.LimServerStandIn

/** A code that the owner declines or that runs out is replaced by a new one. */
@RunWith(RobolectricTestRunner::class)
class TvNewCodeTvBuildTest {
    private val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(tvHost()).around(compose)

    @Test
    fun deniedOrExpiredCodeIsReplaced() {
        val first = compose.awaitCode()
        LimServerStandIn.shared.deny(first.userCode)
        compose.advanceUntil { compose.shows("Код отклонён на телефоне") }
        val second = compose.awaitCode(other = first.userCode)
        compose.onNodeWithText(TvCode.format(second.userCode)).assertExists()

        // Ten minutes on, the countdown is over and the TV asks for another code.
        val third = compose.awaitCode(other = second.userCode, step = Duration.ofMinutes(10))
        compose.onNodeWithText(TvCode.format(third.userCode)).assertExists()
    }
}

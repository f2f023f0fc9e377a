package ru.minolia.app.ui

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.minolia.app.MainActivity

/** A linked TV with auto-connect on connects at launch; the main button and the toggle drive it. */
@RunWith(RobolectricTestRunner::class)
class TvConnectTvBuildTest {
    private val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(tvHost(linked = true, autoConnect = true)).around(compose)

    @Test
    fun autoConnectsAtLaunchThenMainButtonAndToggleWork() {
        compose.advanceUntil { compose.shows("Отмена") }
        assertEquals(listOf("ru.minolia.app.action.CONNECT"), serviceActions())
        compose.onNodeWithText("Отмена").performClick()
        assertEquals(listOf("ru.minolia.app.action.DISCONNECT"), serviceActions())

        compose.onNodeWithText("Подключаться при запуске: вкл").performClick()
        compose.onNodeWithText("Подключаться при запуске: выкл").assertExists()
        assertFalse(TvPreferences.autoConnect(ApplicationProvider.getApplicationContext()))
        compose.onNodeWithText("Подключаться при запуске: выкл").performClick()
        assertTrue(TvPreferences.autoConnect(ApplicationProvider.getApplicationContext()))
    }
}

package ru.minolia.app.ui

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.minolia.app.MainActivity
import ru.minolia.app.R
import ru.minolia.app.core.RoutingSettingsStore
import ru.minolia.app.core.VpnRoutingMode
import ru.minolia.app.service.app

/**
 * The routing job when the stored rules can't be read, as after a torn write. The settings are read
 * once per process, so this class must be the first to start MainActivity in its test JVM.
 */
@RunWith(RobolectricTestRunner::class)
class RoutesUnreadableSettingsTest {
    private val compose = createAndroidComposeRule<MainActivity>()
    private val stored get() = app.getSharedPreferences("lim_vpn_routing_settings_v1", 0)

    /** Rules cut off in the middle, stored before the app starts. */
    private val tornRules = object : ExternalResource() {
        override fun before() {
            stored.edit().putString("manual_route_rules_v1", "[{\"id\":").commit()
        }
    }

    @get:Rule val chain: RuleChain = RuleChain.outerRule(tornRules).around(compose)

    @Test
    fun startsOnDefaultsAndTheNextChangeWritesCleanRules() {
        val failed = compose.activity.getString(R.string.routing_save_failed)
        compose.onNodeWithText(failed).assertExists()

        compose.onNode(hasText(compose.activity.getString(R.string.home_mode_auto)) and isSelectable()).performScrollTo().performClick()
        compose.onNodeWithText(failed).assertDoesNotExist()
        assertEquals(VpnRoutingMode.AUTO_VPN_PREFERRED, RoutingSettingsStore.state.value.settings.mode)
        assertEquals("[]", stored.getString("manual_route_rules_v1", null))
    }
}

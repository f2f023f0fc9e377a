/*
 * Checks that routing choices made in the UI reach RoutingSettingsStore and SharedPreferences and
 * survive recreating the activity: mode, one excluded app, one manual network rule and one domain
 * rule. The rule chain runs launcherApp before the compose rule, so one extra launcher app is
 * registered with the package manager before MainActivity reads the app list. Every step asserts
 * the store's settings right after the tap or waits for them, and after recreate() the summaries
 * and the stored preference values are checked before both rules are removed again.
 */
package ru.minolia.app.ui

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.ResolveInfo
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import java.net.InetAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.minolia.app.MainActivity
import ru.minolia.app.R
import ru.minolia.app.core.RoutingSettingsStore
import ru.minolia.app.core.VpnRoutingMode
import ru.minolia.app.service.app

/**
 * The routing job, from a fresh start of the app: the app list and the routing settings are read
 * once per process, so this class must be the first to start MainActivity in its test JVM.
 */
@RunWith(RobolectricTestRunner::class)
class RoutesScreenTest {
    /**
     * Not a rule on its own; it runs inside the chain below, after launcherApp.
     */
    private val compose = createAndroidComposeRule<MainActivity>()

    /** The phone before the app starts: one other app on its launcher. */
    private val launcherApp = object : ExternalResource() {
        override fun before() {
            // Registers a resolve entry for the launcher intent, so the package manager reports
            // one launchable app labelled MAPS_LABEL.
            shadowOf(app.packageManager).addResolveInfoForIntent(
                Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER),
                ResolveInfo().apply {
                    nonLocalizedLabel = MAPS_LABEL
                    activityInfo = ActivityInfo().apply {
                        packageName = MAPS
                        name = "$MAPS.Main"
                        applicationInfo = ApplicationInfo().apply { packageName = MAPS }
                    }
                },
            )
        }
    }

    /**
     * The outer rule's before() runs first, so the app is registered before the activity starts.
     */
    @get:Rule val chain: RuleChain = RuleChain.outerRule(launcherApp).around(compose)

    /**
     * Reads the current value on each access, so asserts see the state after the latest tap.
     */
    private val settings get() = RoutingSettingsStore.state.value.settings
    private fun text(id: Int, vararg args: Any) = compose.activity.getString(id, *args)
    private fun until(condition: () -> Boolean) = compose.waitUntil(10_000, condition)
    /**
     * exact = true turns substring matching off, e.g. so a network shows as a whole text and not
     * only inside another.
     */
    private fun waitFor(text: String, exact: Boolean = false) =
        until { compose.onAllNodesWithText(text, substring = !exact).fetchSemanticsNodes().isNotEmpty() }
    private fun node(matcher: SemanticsMatcher) = compose.onNode(matcher).performScrollTo()
    private fun tap(id: Int) = node(hasText(text(id))).performClick()
    private fun field(id: Int) = node(hasSetTextAction() and hasText(text(id)))
    /**
     * isSelectable picks the option itself, not some other node with the same label.
     */
    private fun choose(id: Int) = node(hasText(text(id)) and isSelectable()).performClick()
    /** The manual and the domain rule lists share their labels; the first collapsed one opens. */
    private fun expandFirst(id: Int) = compose.onAllNodes(hasText(text(id)))[0].performScrollTo().performClick()

    @Test
    fun routingChangesAreSavedAndSurviveRestart() {
        // The mode can be chosen on the home screen too, before any navigation.
        choose(R.string.home_mode_auto)
        assertEquals(VpnRoutingMode.AUTO_VPN_PREFERRED, settings.mode)

        compose.onNode(hasText(text(R.string.nav_routes)) and isSelectable()).performClick()
        choose(R.string.routing_mode_strict)
        assertEquals(VpnRoutingMode.STRICT_VPN, settings.mode)
        tap(R.string.routing_apps_choose)
        waitFor(MAPS_LABEL)
        // On, off, on again: the last tap leaves exactly one excluded app for the checks after
        // restart.
        val maps = node(hasText(MAPS_LABEL) and isToggleable())
        maps.performClick().assertIsOn()
        assertEquals(setOf(MAPS), settings.excludedPackages)
        maps.performClick().assertIsOff()
        maps.performClick()

        // The network comes from the stand-in host name, so no address is written into the test.
        val network = InetAddress.getByName("lim.minolia.test").hostAddress + "/8"
        expandFirst(R.string.routing_rules_manage)
        field(R.string.routing_rule_network).performTextInput(network)
        tap(R.string.routing_rule_add)
        // single() fails unless exactly one rule was saved; the network is read back from the
        // store because it may be stored in a form other than the text typed.
        val added = settings.manualRules.single().network
        waitFor(added, exact = true)

        expandFirst(R.string.routing_domains_manage)
        // A doubled dot must be refused with the invalid domain message.
        field(R.string.routing_domain_name).performTextInput("bad..domain")
        tap(R.string.routing_domain_add)
        waitFor(text(R.string.routing_domain_invalid))
        field(R.string.routing_domain_name).performTextReplacement("Example.org")
        tap(R.string.routing_domain_add)
        // "Example.org" is stored lowercased as "example.org".
        until { settings.domainRules.singleOrNull()?.domain == "example.org" }

        // Recreating the activity makes the screen read the settings back, so the summaries below
        // come from what was stored.
        compose.activityRule.scenario.recreate()
        waitFor(text(R.string.routing_apps_summary, 1))
        waitFor(text(R.string.routing_rules_summary, 1))
        waitFor(text(R.string.routing_domains_summary, 1))
        // Prefs mode 0 is MODE_PRIVATE; the keys checked below are the ones the store writes.
        val stored = app.getSharedPreferences("lim_vpn_routing_settings_v1", 0)
        assertEquals(setOf(MAPS), stored.getStringSet("excluded_packages", null))
        // The rules are stored as JSON in which "/" is written as "\/", so "x/8" is looked for as
        // "x\/8".
        assertTrue(stored.getString("manual_route_rules_v1", "")!!.contains(added.replace("/", "\\/")))
        assertTrue(stored.getString("domain_route_rules_v1", "")!!.contains("example.org"))

        expandFirst(R.string.routing_rules_manage)
        // With one rule in each list, each remove tap hits the only remove button shown.
        tap(R.string.routing_rule_remove)
        until { settings.manualRules.isEmpty() }
        expandFirst(R.string.routing_domains_manage)
        tap(R.string.routing_rule_remove)
        until { settings.domainRules.isEmpty() }
    }

    private companion object {
        const val MAPS = "org.example.maps"
        const val MAPS_LABEL = "Карты"
    }
}

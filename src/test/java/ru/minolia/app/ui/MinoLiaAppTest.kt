/*
 * Walks the phone UI in MainActivity through Compose semantics, as a new user would. The tests
 * import a connection code by typing and by pasting, save a manual profile, and forget a profile.
 * They also connect and disconnect with the power button, read live telemetry and session history,
 * report a denied VPN consent, and open the owner section from a TV link. Nodes are found by the
 * app's string resources, so the tests follow the resource text rather than fixed wording. Service
 * starts requested by the UI are delivered by hand with deliverServiceStart, so each test controls
 * when the engine runs.
 */
package ru.minolia.app.ui

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.text.format.Formatter
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.platform.app.InstrumentationRegistry
import java.util.Base64
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService
import ru.minolia.app.BuildConfig
import ru.minolia.app.MainActivity
import ru.minolia.app.R
import ru.minolia.app.core.ConnectionCodeParser
import ru.minolia.app.core.OwnerStore
import ru.minolia.app.core.VpnConnectionState
import ru.minolia.app.core.VpnProfileStore
import ru.minolia.app.core.VpnProfileStoreState
import ru.minolia.app.core.VpnSessionHistoryStore
import ru.minolia.app.core.VpnStatusStore
import ru.minolia.app.core.VpnTelemetryStore
import ru.minolia.app.service.app
import ru.minolia.app.service.awaitState
import ru.minolia.app.service.awaitUntil
import ru.minolia.app.service.deliverServiceStart
import ru.minolia.app.service.vpnPhone
import ru.minolia.stubs.ShadowVpnServiceBuilder

/** The phone app's jobs, tried from MainActivity as a new user would. */
@RunWith(RobolectricTestRunner::class)
class MinoLiaAppTest {
    private val clipboard get() = app.getSystemService(ClipboardManager::class.java)!!
    private val compose = createAndroidComposeRule<MainActivity>()

    /**
     * outerRule runs vpnPhone's setup before the activity launches, so the first screen already
     * sees Wi-Fi, consent and the saved profile.
     */
    @get:Rule val chain: RuleChain = RuleChain.outerRule(vpnPhone()).around(compose)

    private fun text(id: Int, vararg args: Any) = compose.activity.getString(id, *args)
    /**
     * compose.waitUntil fails the test if the condition is still false after 10 seconds.
     */
    private fun until(condition: () -> Boolean) = compose.waitUntil(10_000, condition)
    /**
     * Substring matching is the default, so a label matches inside longer text; exact matching is
     * used for values such as server addresses.
     */
    private fun shown(text: String, exact: Boolean = false) =
        compose.onAllNodesWithText(text, substring = !exact).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(id: Int, vararg args: Any) = text(id, *args).let { until { shown(it) } }
    private fun waitForExact(text: String) = until { shown(text, exact = true) }
    /**
     * performScrollTo brings the node on screen before it is used, and onNode asserts that exactly
     * one node matches.
     */
    private fun node(matcher: SemanticsMatcher): SemanticsNodeInteraction = compose.onNode(matcher).performScrollTo()
    private fun tap(id: Int) = node(hasText(text(id))).performClick()
    /**
     * Requiring the set-text action keeps a plain label or button with the same words from
     * matching the field.
     */
    private fun field(id: Int) = node(hasSetTextAction() and hasText(text(id)))
    /**
     * The forget button and the dialog's confirm button share one string, so the match is limited
     * to nodes under a dialog.
     */
    private fun inDialog(id: Int) = compose.onNode(hasText(text(id)) and hasAnyAncestor(isDialog()))
    /**
     * The power button is found by its content description, which changes with the state, so
     * finding it also checks the state.
     */
    private fun power(id: Int) = compose.onNode(hasContentDescription(text(id))).performScrollTo()
    /**
     * Requiring a selectable node keeps other text with the same words from matching a navigation
     * entry.
     */
    private fun section(id: Int) = compose.onNode(hasText(text(id)) and isSelectable())
    private fun open(id: Int) = section(id).performClick()

    /** vpnPhone() leaves a saved profile; a new user has none. */
    private fun startWithoutProfile() {
        // The test waits for Empty, so the home screen is not read while the old profile still
        // shows.
        VpnProfileStore.forget()
        until { VpnProfileStore.state.value == VpnProfileStoreState.Empty }
        open(R.string.nav_home)
    }

    @Test
    fun importsTypedAndPastedCodesAndNamesEmptyOrMalformedOnes() {
        startWithoutProfile()
        tap(R.string.home_add_profile)
        tap(R.string.connection_code_import)
        waitFor(R.string.error_connection_code_required)
        // Text that is present but is not a valid code gives the invalid error, not the required
        // one.
        field(R.string.connection_code_label).performTextInput("MINOLIA1.e30")
        tap(R.string.connection_code_import)
        waitFor(R.string.error_connection_code_invalid)

        // Typed while the clipboard holds something else, which stays there.
        clipboard.setPrimaryClip(ClipData.newPlainText("note", "купить хлеб"))
        // Replacement clears the rejected text first; input would append to it.
        field(R.string.connection_code_label).performTextReplacement(code("lim.minolia.test", "phone-alpha-01"))
        tap(R.string.connection_code_import)
        waitForExact("lim.minolia.test:4433")
        // The token id is masked to its first and last four characters: phone-alpha-01 shows as
        // phon••••a-01.
        waitForExact("phon••••a-01")
        assertEquals("купить хлеб", clipboard.primaryClip!!.getItemAt(0).text.toString())

        // Pasted by the button: the clipboard still holds exactly that code, so it is cleared.
        clipboard.setPrimaryClip(ClipData.newPlainText("code", code("lim.minolia.test:443", "phone-beta-02")))
        tap(R.string.connection_code_replace)
        tap(R.string.connection_code_paste)
        // The first code had no port and showed :4433; this one keeps the :443 it was given.
        waitForExact("lim.minolia.test:443")
        waitForExact("phon••••a-02")
        until { !clipboard.hasPrimaryClip() }
    }

    @Test
    fun savesManualProfileAndNamesEmptyRequiredField() {
        startWithoutProfile()
        tap(R.string.home_add_profile)
        tap(R.string.advanced_show)
        field(R.string.server_address_label).performTextInput("lim.minolia.test:8443")
        field(R.string.device_token_id_label).performTextInput("laptop-7")
        field(R.string.device_token_secret_label).performTextInput(SECRET)
        // The server name is still empty, and the error names that field.
        tap(R.string.save_manually)
        waitFor(R.string.error_server_name_required)
        field(R.string.server_name_label).performTextInput("lim.minolia.test")
        tap(R.string.save_manually)
        waitForExact("lim.minolia.test:8443")
        waitFor(R.string.profile_access_internet_only)
    }

    @Test
    fun forgetsProfileOnlyAfterConfirmAndNeverWhileConnected() {
        open(R.string.nav_home)
        // The status is set directly, with no service, because only the UI's reaction to the state
        // is under test.
        VpnStatusStore.update(VpnConnectionState.CONNECTED)
        tap(R.string.profile_forget)
        waitFor(R.string.profile_in_use)
        // While connected, the forget tap shows the in-use message and opens no confirm dialog.
        assertTrue(compose.onAllNodes(isDialog()).fetchSemanticsNodes().isEmpty())

        VpnStatusStore.update(VpnConnectionState.DISCONNECTED)
        tap(R.string.profile_forget)
        inDialog(R.string.home_cancel).performClick()
        assertTrue(VpnProfileStore.state.value is VpnProfileStoreState.Ready)
        tap(R.string.profile_forget)
        // Only the confirm inside the dialog removes the profile; the no-key hint then takes its
        // place.
        inDialog(R.string.profile_forget).performClick()
        waitFor(R.string.home_hint_no_key)
        assertEquals(VpnProfileStoreState.Empty, VpnProfileStore.state.value)
    }

    @Test
    fun powerButtonConnectsAndDisconnectsAndHeaderFollowsStatus() {
        open(R.string.nav_home)
        power(R.string.connect).performClick()
        // The click sets CONNECTING before any service start is delivered, so progress shows at
        // once.
        assertEquals(VpnConnectionState.CONNECTING, VpnStatusStore.status.value.state)
        waitFor(R.string.home_connecting_label)
        // While connecting, the same button is described as cancel, and finding it under that
        // description asserts the change.
        power(R.string.home_cancel)
        val service = deliverServiceStart()
        awaitState(VpnConnectionState.CONNECTED)
        waitFor(R.string.home_title_connected)
        waitFor(R.string.home_connected_label)

        power(R.string.disconnect).performClick()
        // The disconnect goes to the running controller, so the same service instance ends the
        // session.
        deliverServiceStart(service)
        awaitState(VpnConnectionState.DISCONNECTED)
        waitFor(R.string.home_title)
        power(R.string.connect)
    }

    @Test
    fun statusShowsLiveTelemetryThenSessionHistory() {
        open(R.string.nav_home)
        power(R.string.connect).performClick()
        val service = deliverServiceStart()
        awaitState(VpnConnectionState.CONNECTED)
        open(R.string.nav_status)
        // An app's packets reach the TUN; the engine counts them and the open screen has them polled.
        checkNotNull(ShadowVpnServiceBuilder.last?.tun).writeBytes(ByteArray(1_500))
        awaitUntil { VpnTelemetryStore.telemetry.value?.snapshot?.session?.physicalPaths?.firstOrNull()?.traffic?.uplinkBytes == 1_500L }
        waitFor(R.string.telemetry_live)
        val path = VpnTelemetryStore.telemetry.value!!.snapshot.session!!.physicalPaths.single()
        // Uplink is fixed at 1,500 bytes, but downlink is whatever the engine counted, so the
        // expected text reads it from the snapshot and formats both sizes the way the UI does.
        waitFor(R.string.telemetry_transfer_pair, Formatter.formatShortFileSize(app, 1_500), Formatter.formatShortFileSize(app, path.traffic.downlinkBytes))

        open(R.string.nav_home)
        power(R.string.disconnect).performClick()
        deliverServiceStart(service)
        awaitState(VpnConnectionState.DISCONNECTED)
        open(R.string.nav_status)
        val record = VpnSessionHistoryStore.history.value.first()
        // The history row is matched by its formatted start time, which ties it to the record just
        // written.
        waitFor(R.string.history_time_format, Date(record.startedAtUnixMillis))
        waitFor(R.string.history_reason_user)
        assertFalse(shown(text(R.string.telemetry_live)))
    }

    @Test
    fun deniedVpnConsentShowsFailureWithCodeAndCopiesReport() {
        open(R.string.nav_home)
        // A non-null prepare result makes the connect click launch the consent prompt for a
        // result.
        ShadowVpnService.setPrepareResult(Intent("android.net.vpn.PREPARE"))
        power(R.string.connect).performClick()
        val activity = shadowOf(compose.activity)
        val prompt = activity.nextStartedActivityForResult
        // Cancelling the prompt is the user declining consent; the result is delivered on the UI
        // thread, where the activity expects it.
        compose.runOnUiThread { activity.receiveResult(prompt.intent, Activity.RESULT_CANCELED, null) }
        waitFor(R.string.error_vpn_permission_denied)
        waitFor(R.string.failure_diagnostic_code, "PERMISSION_DENIED")
        tap(R.string.failure_diagnostic_copy)
        waitFor(R.string.failure_diagnostic_copied)
        val report = clipboard.primaryClip!!.getItemAt(0).text.toString()
        // The copied report begins with LIM and the version, and the failure code follows on the
        // next line.
        assertTrue(report.startsWith("LIM ${BuildConfig.VERSION_NAME}\nКод: PERMISSION_DENIED"))
    }

    @Test
    fun ownerSectionOpensFromNavigationBarAndFromTvLink() {
        open(R.string.nav_owner)
        // Selection is read from semantics, so the navigation bar must mark the current section as
        // selected.
        section(R.string.nav_owner).assertIsSelected()
        open(R.string.nav_home)
        // The phone camera opened the TV's QR link, and the system hands it to the running app.
        val launch = compose.activity.intent
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("minolia://tv?code=12345678"))
        // The link is delivered to the running activity as a new intent, not as a fresh launch.
        compose.runOnUiThread { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(compose.activity, link) }
        compose.waitForIdle()
        section(R.string.nav_owner).assertIsSelected()
        // Without an admin key nothing takes the code; it must not open the owner section later.
        OwnerStore.consumePendingTvCode()
        // ActivityScenario follows the activity only while it holds the intent it was launched with.
        compose.activity.intent = launch
    }

    private companion object {
        /**
         * 32 bytes, each index times 7 wrapped into a byte (index 31 gives 217, stored as -39),
         * make a fixed secret, encoded as unpadded base64url like the code's other fields.
         */
        val SECRET: String = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(32) { (it * 7).toByte() })

        /** A connection code as the owner's server issues it. */
        fun code(server: String, device: String): String {
            // tls_server_name stays fixed while server_address varies, so the addresses with and
            // without a port import under the same name.
            val json = """{"version":1,"server_address":"$server","tls_server_name":"lim.minolia.test",""" +
                """"token_id":"$device","token_secret":"$SECRET","allow_private_egress":false}"""
            // PREFIX is followed by the JSON as unpadded base64url.
            return ConnectionCodeParser.PREFIX + Base64.getUrlEncoder().withoutPadding().encodeToString(json.toByteArray())
        }
    }
}

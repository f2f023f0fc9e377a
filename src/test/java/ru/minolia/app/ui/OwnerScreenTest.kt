/*
 * Drives the owner section of MainActivity end to end against LimServerStandIn.shared with
 * Robolectric and Compose test APIs: importing and removing the admin key, listing, issuing,
 * reconnecting and revoking devices, approving a TV and editing shared rules. Each test first
 * calls openOwner, which puts the process-wide OwnerStore into a known key state, waits for it to
 * settle and only then opens the owner tab. The helpers wait up to ten seconds for a text to
 * appear, then scroll and tap. Changes made through otherPhone happen on the server behind the
 * app's back, so the screen only shows them after a refresh.
 */
package ru.minolia.app.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.platform.app.InstrumentationRegistry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.minolia.app.MainActivity
import ru.minolia.app.R
import ru.minolia.app.core.ConnectionCodeParseResult
import ru.minolia.app.core.ConnectionCodeParser
import ru.minolia.app.core.OwnerApiClient
import ru.minolia.app.core.OwnerKeyParser
import ru.minolia.app.core.OwnerRules
import ru.minolia.app.core.OwnerState
import ru.minolia.app.core.OwnerStore
import ru.minolia.app.core.TvCode
import ru.minolia.app.core.TvLinkClient
import ru.minolia.app.core.TvLinkPoll
import ru.minolia.stubs.LimServerStandIn

/** The owner section's jobs, from the app's start against the LIM server stand-in. */
@RunWith(RobolectricTestRunner::class)
class OwnerScreenTest {
    /**
     * One server instance serves every test here, so devices issued in one test may still be
     * listed in the next; names therefore carry the unique suffix.
     */
    private val server = LimServerStandIn.shared
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /** The same server as seen from another of the owner's phones. */
    private val otherPhone get() = OwnerApiClient(OwnerKeyParser.parse(server.adminKey)!!)
    /**
     * A getter, so each read takes the last six digits of a fresh nanoTime, e.g. 987654123456
     * gives "123456"; tests keep it in a val when the same name must be matched later.
     */
    private val unique get() = System.nanoTime().toString().takeLast(6)

    /**
     * waitUntil throws once 10,000 ms pass without the condition holding, which fails the test.
     */
    private fun until(condition: () -> Boolean) = rule.waitUntil(10_000, condition)
    /**
     * Counts every node whose text contains the given text, so several matches or none return true
     * or false instead of throwing as onNodeWithText would.
     */
    private fun shows(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(text: String) = until { shows(text) }
    /**
     * onNodeWithText needs exactly one match; the scroll comes first so that nodes below the fold
     * can be clicked.
     */
    private fun tap(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()
    /** A dialog gets its own window a moment after the tap that opens it. */
    private fun inDialog(text: String): SemanticsNodeInteraction {
        // Requiring a dialog ancestor keeps the match off a node with the same text on the screen
        // behind the dialog.
        until { rule.onAllNodes(hasText(text) and hasAnyAncestor(isDialog())).fetchSemanticsNodes().isNotEmpty() }
        return rule.onNode(hasText(text) and hasAnyAncestor(isDialog()))
    }
    /**
     * The label is matched as a substring of the editable node's text, so exactly one text field
     * may carry it.
     */
    private fun field(label: String) = rule.onNode(hasSetTextAction() and hasText(label, substring = true)).performScrollTo()
    /**
     * Matching the button through its direct parent's text picks the row of this device, not the
     * same button in another device's row.
     */
    private fun inRow(device: String, button: String): SemanticsNodeInteraction =
        rule.onNode(hasText(button) and hasParent(hasText(device, substring = true))).performScrollTo()

    /** OwnerStore lives as long as the process, so each test first sets the key state it starts from. */
    private fun openOwner(withKey: Boolean) {
        // The store loads its key state asynchronously, so the Ready check below is only
        // meaningful after Loading has passed.
        until { OwnerStore.state.value != OwnerState.Loading }
        val ready = OwnerStore.state.value is OwnerState.Ready
        if (withKey && !ready) OwnerStore.importKey(server.adminKey)
        if (!withKey && ready) OwnerStore.forget()
        // Clears TV approval state, so a code left over from an earlier test does not show in the
        // TV card.
        OwnerStore.resetTvApprove()
        // With a key, waiting for the overview means the server status has been fetched, not just
        // the key stored.
        until {
            val state = OwnerStore.state.value
            if (withKey) (state as? OwnerState.Ready)?.overview != null else state == OwnerState.NoKey
        }
        rule.onNodeWithText(rule.activity.getString(R.string.nav_owner)).performClick()
    }

    @Test
    fun importsAdminKeyTypedOrPastedAndRefusesMalformedOne() {
        openOwner(withKey = false)
        // A value with a key-like prefix that the parser must still refuse.
        field("или вставьте ключ вручную").performTextInput("LIMADM1.eyJ2IjoxfQ")
        tap("Сохранить ключ")
        waitFor("Это не ключ администратора")
        // A refused key leaves the store exactly as it was.
        assertEquals(OwnerState.NoKey, OwnerStore.state.value)

        // Replacement clears the malformed text; performTextInput would append to it.
        field("или вставьте ключ вручную").performTextReplacement(server.adminKey)
        tap("Сохранить ключ")
        waitFor("Служба LIM работает")

        // Forgets through the store directly, so the paste button is tested without going through
        // the removal dialog.
        OwnerStore.forget()
        waitFor("Вставить ключ администратора")
        // The paste button reads the system clipboard, so the key has to be there before the tap.
        rule.activity.getSystemService(ClipboardManager::class.java)!!.setPrimaryClip(ClipData.newPlainText("key", server.adminKey))
        tap("Вставить ключ администратора")
        waitFor("lim.minolia.test")
    }

    @Test
    fun showsServerAndDevicesAndRefreshes() {
        openOwner(withKey = true)
        waitFor("Служба LIM работает")
        val name = "Планшет $unique"
        // Issued through the server outside the app; the list shows the device only after the
        // refresh tap.
        otherPhone.issue(name, false)
        tap("Обновить")
        waitFor(name)
        // performScrollTo throws if no such row exists, so this line alone proves the row is
        // there.
        inRow(name, "Переподключить")
    }

    @Test
    fun issuesDeviceKeyWithLanAndSharesIt() {
        openOwner(withKey = true)
        tap("＋  Новое устройство")
        inDialog("Компьютер").performClick()
        inDialog("Название (необязательно)").performTextInput("Ноутбук <папы>")
        inDialog("Создать ключ").performClick()
        // A name with angle brackets is refused, and the dialog remains open for the second
        // attempt.
        waitFor("Название не подошло")

        val name = "Ноутбук $unique"
        tap("＋  Новое устройство")
        inDialog("Компьютер").performClick()
        inDialog("Название (необязательно)").performTextInput(name)
        // Waits for the home network option so the toggle below is already composed; onNode needs
        // it to be the only toggleable node in the dialog.
        inDialog("Доступ к домашней сети")
        rule.onNode(isToggleable() and hasAnyAncestor(isDialog())).performClick()
        inDialog("Создать ключ").performClick()
        waitFor("Ключ для «Компьютер · $name»")
        inDialog("Поделиться").performClick()
        // Sharing starts a chooser, and the text to share sits in the intent wrapped inside it.
        val chooser = shadowOf(rule.activity).nextStartedActivity
        val shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        // The cast fails the test if the shared text does not parse; the check proves the home
        // network choice reached the connection code.
        assertTrue((ConnectionCodeParser.parse(shared) as ConnectionCodeParseResult.Success).config.allowPrivateEgress)
        inDialog("Готово").performClick()
        waitFor("Компьютер · $name")
        // Closing the dialog clears the issued key from the store.
        assertEquals(null, OwnerStore.issued.value)
    }

    @Test
    fun reconnectsDeviceAndRevokesItAfterConfirm() {
        openOwner(withKey = true)
        val name = "Телефон · $unique"
        // The connection key carries the token id, which is how the server counts reconnects for
        // this device.
        val issued = ConnectionCodeParser.parse(otherPhone.issue(name, false).connectionKey)
        val id = (issued as ConnectionCodeParseResult.Success).config.tokenId
        tap("Обновить")
        waitFor(name)
        inRow(name, "Переподключить").performClick()
        // The store being no longer busy means the app has also finished its side of the
        // reconnect.
        until { server.reconnects(id) == 1 && !OwnerStore.busy.value }

        inRow(name, "Отозвать доступ").performClick()
        // Cancel must leave the device listed, since the same row is tapped again right after.
        inDialog("Отмена").performClick()
        inRow(name, "Отозвать доступ").performClick()
        inDialog("Отозвать").performClick()
        until { !shows(name) }
    }

    @Test
    fun approvesTvByTypedCodeOrLinkAndRefusesUnknownCode() {
        openOwner(withKey = true)
        // Plays the TV: starting a link gives a user code for the phone and a device code the TV
        // polls with.
        val tv = TvLinkClient("https://lim.minolia.test")
        val start = tv.start("Телевизор · Кухня")
        val approve = rule.onNode(hasText("Подключить телевизор") and hasClickAction())
        // A code the server never issued must be refused.
        field("Код с телевизора").performTextReplacement("0000 0000")
        approve.performScrollTo().performClick()
        waitFor("Код не найден или истёк")

        // The phone camera opened the TV's QR link, and the system hands it to the running app.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("minolia://tv?code=${start.userCode}"))
        // Kept so it can be put back after onNewIntent below.
        val launch = rule.activity.intent
        rule.runOnUiThread {
            InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(rule.activity, link)
            // ActivityScenario tells its activity by the launch intent, which onNewIntent replaced.
            rule.activity.intent = launch
        }
        // The link fills the code field, shown in TvCode's display format.
        waitFor(TvCode.format(start.userCode))
        approve.performScrollTo().performClick()
        waitFor("Готово: «Телевизор · Кухня» получает ключ")
        // Polling with the TV's device code confirms the server recorded the approval.
        assertTrue(tv.poll(start.deviceCode) is TvLinkPoll.Approved)
    }

    @Test
    fun editsSharedRulesAndRefreshesBlockLists() {
        openOwner(withKey = true)
        // Each UI change is saved asynchronously, so every step waits until OwnerStore.rules
        // reflects it.
        fun saved(check: (OwnerRules) -> Boolean) = until { OwnerStore.rules.value?.let(check) == true }
        val site = "bank$unique.example"
        tap("Изменить")
        field("Домен или подсеть").performTextInput(site)
        tap("Добавить")
        saved { site in it.direct }
        // Switches in the editor's order: REALITY, QUIC, ad-block.
        rule.onAllNodes(isToggleable())[1].performScrollTo().performClick()
        // Toggling the second switch puts quic into the disabled transports.
        saved { "quic" in it.disabledTransports }
        rule.onAllNodes(isToggleable())[2].performScrollTo().performClick()
        saved { it.adBlock }
        field("Если сайт сломался").performTextInput("ok$site")
        tap("Добавить")
        saved { "ok$site" in it.allowed }
        field("Например, ads.example.com").performTextInput("ads$site")
        tap("Добавить")
        saved { "ads$site" in it.blocked }
        field("Ссылка на список").performTextInput("https://lists.minolia.test/$unique.txt")
        tap("Добавить список")
        saved { it.sources.isNotEmpty() }

        // Starting a refresh turns the button into a progress text until the server reports it
        // finished.
        tap("Обновить списки сейчас")
        waitFor("Списки обновляются…")
        // The card reloads every 5 s of its clock until the server says the refresh is over.
        until {
            // Moves the composition clock past a reload period, then Thread.sleep gives the
            // background request real time to answer.
            rule.mainClock.advanceTimeBy(5_000)
            Thread.sleep(200)
            shows("Обновить списки сейчас")
        }
        // The finished refresh reports an error, which the card has to show.
        waitFor("ошибка: нет доступа в интернет")
    }

    @Test
    fun removesAdminKeyAfterConfirm() {
        openOwner(withKey = true)
        tap("Убрать ключ администратора с телефона")
        // Cancel keeps the key, which the Ready state confirms.
        inDialog("Отмена").performClick()
        assertTrue(OwnerStore.state.value is OwnerState.Ready)
        tap("Убрать ключ администратора с телефона")
        inDialog("Убрать").performClick()
        waitFor("Вставить ключ администратора")
        // Confirming removal returns both the screen and the store to the no-key state.
        assertEquals(OwnerState.NoKey, OwnerStore.state.value)
    }
}

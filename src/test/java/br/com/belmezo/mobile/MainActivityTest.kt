/*
 * These tests drive MainActivity under Robolectric against the stub server from `fresh()`, through
 * `AppServices.api`. Every server call in MainActivity finishes on a worker and reports back
 * later, so each test acts on the views, then gives `until` the condition the reply should bring
 * before asserting. `dialogField` and `confirm` act on the most recent AlertDialog, which must be
 * the one the last action opened. Expected names, counts and passwords follow the stub's data:
 * five devices and the clients and codes checked below.
 */
package br.com.belmezo.mobile

import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Tests read this server's `machines` and `sessions` to check what the server stored, not only
     * what the screen shows.
     */
    private lateinit var server: StubServer

    @Before
    fun setUp() {
        server = fresh()
    }

    /**
     * The index follows the order in which `ask` added the fields.
     */
    private fun dialogField(index: Int): View =
        (shadowOf(ShadowAlertDialog.getLatestAlertDialog()).view as LinearLayout).getChildAt(index)

    private fun confirm() =
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()

    private fun MainActivity.names() = rows().map { it.text(R.id.device_name) }

    @Test
    fun signInShowsServerErrorsThenTheDeviceList() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val root = activity.window.decorView
        root.findViewById<TextView>(R.id.email).text = StubServer.EMAIL
        root.findViewById<TextView>(R.id.password).text = "errada"
        root.findViewById<View>(R.id.login).performClick()
        // Progress is visible right after the click, before the worker has replied.
        assertTrue(root.shown(R.id.login_progress))
        until { root.shown(R.id.login_error) }
        assertEquals("E-mail ou senha incorretos.", root.text(R.id.login_error))
        assertFalse(root.shown(R.id.login_progress))
        // MainActivity does not check the fields itself, so this message must come from the failed
        // login call. The second error text replaces the first.
        root.findViewById<TextView>(R.id.password).text = ""
        root.findViewById<View>(R.id.login).performClick()
        until { root.text(R.id.login_error) == "Informe o e-mail e a senha." }

        // The five rows are all of the stub's devices. The cookie prefix is what the stub issues.
        assertEquals(5, signedIn().rows().size)
        assertTrue(SessionStore.cookie!!.startsWith("raidesk_session="))
    }

    @Test
    fun rememberKeepsTheCookieForTheNextStart() {
        val preferences = SessionStore.preferences(RuntimeEnvironment.getApplication())
        // Without remember, nothing is written to preferences.
        signedIn(remember = false)
        assertNull(preferences.getString("cookie", null))
        // Clearing the in-memory cookie makes the next sign-in go through the form again.
        SessionStore.cookie = null
        signedIn(remember = true)
        assertEquals(SessionStore.cookie, preferences.getString("cookie", null))
        // Only the saved copy is left, so the new activity's `onCreate` reads it and opens the
        // device list without signing in.
        SessionStore.cookie = null
        val next = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(next.window.decorView.shown(R.id.devices_content))
        until { next.rows().size == 5 }
    }

    @Test
    fun deviceListNamesClientsAndRecoversFromFailures() {
        val activity = signedIn()
        val root = activity.window.decorView
        assertEquals("Padaria Central", activity.card("RECEPCAO-01").text(R.id.device_client))
        assertEquals("Sem cliente", activity.card("SERVIDOR").text(R.id.device_client))
        assertFalse(root.shown(R.id.empty))

        val api = AppServices.api
        // The api is pointed at an address the test expects to fail, which exercises the error
        // path, then restored for the retry.
        AppServices.api = ApiClient("http://127.0.0.1:1")
        activity.findViewById<View>(R.id.retry).performClick()
        assertTrue(root.shown(R.id.devices_progress))
        until { root.shown(R.id.retry) }
        assertTrue(root.shown(R.id.empty) && root.text(R.id.empty).isNotBlank())
        AppServices.api = api
        activity.findViewById<View>(R.id.retry).performClick()
        until { activity.rows().size == 5 && !root.shown(R.id.retry) }

        // The server does not know this cookie and answers 401, which sends the screen back to
        // sign-in and clears the cookie.
        SessionStore.cookie = "raidesk_session=vencido"
        activity.findViewById<View>(R.id.retry).performClick()
        until { root.shown(R.id.login_content) }
        assertNull(SessionStore.cookie)
    }

    @Test
    fun searchAndClientFilterSurviveAReload() {
        val activity = signedIn()
        val root = activity.window.decorView
        val clients = activity.findViewById<Spinner>(R.id.client_filter)
        assertEquals("Sem cliente", clients.getItemAtPosition(1))
        // Position 1 is "Sem cliente", which `clientIds` maps to "__unassigned__".
        clients.setSelection(1)
        until { activity.names() == listOf("ESTOQUE", "SERVIDOR") }
        // No wait is needed here, because `filter` runs on the main thread inside
        // `afterTextChanged`. The padded text goes to the adapter as typed.
        activity.findViewById<EditText>(R.id.search).setText(" 6642 ")
        assertEquals(listOf("SERVIDOR"), activity.names())
        activity.findViewById<EditText>(R.id.search).setText("nada")
        assertTrue(root.shown(R.id.empty))
        activity.findViewById<EditText>(R.id.search).setText("")
        clients.setSelection((0 until clients.count).first { clients.getItemAtPosition(it) == "Padaria Central" })
        until { activity.names() == listOf("Caixa da loja", "RECEPCAO-01") }
        // After the reload the Padaria Central filter is still applied, because `showClients`
        // restores the chosen client by id and `load` reruns `filter`.
        activity.findViewById<View>(R.id.retry).performClick()
        until { !root.shown(R.id.devices_progress) }
        assertEquals(listOf("Caixa da loja", "RECEPCAO-01"), activity.names())
    }

    @Test
    fun detailsShowTheDeviceFields() {
        signedIn().card("Caixa da loja").findViewById<View>(R.id.card_details).performClick()
        val message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString()
        // Each expected value must appear somewhere in the details message, and each is reported
        // by name if it is missing.
        listOf("Padaria Central", "bruno", "online", "2026-12-01T10:00:00Z", "731540", "ativado", "2.4.1")
            .forEach { assertTrue(it, message.contains(it)) }
    }

    @Test
    fun editStoresNicknameAndClientThenReloads() {
        val activity = signedIn()
        activity.card("SERVIDOR").findViewById<View>(R.id.card_edit).performClick()
        (dialogField(0) as EditText).setText("Servidor da clínica")
        (dialogField(1) as Spinner).let { spinner ->
            spinner.setSelection((0 until spinner.count).first { spinner.getItemAtPosition(it) == "Clínica Sorriso" })
        }
        confirm()
        until { activity.names().contains("Servidor da clínica") }
        assertEquals("Clínica Sorriso", activity.card("Servidor da clínica").text(R.id.device_client))
        // This checks the id the server stored, which the spinner position mapped to through
        // `ids`.
        assertEquals("cli_clinica", server.machines["dev_servidor"]!!.clientId)
    }

    @Test
    fun moreUnlinksAfterConfirmation() {
        val activity = signedIn()
        // Both card buttons must open the same one-item menu. Each click opens a confirmation, and
        // `confirm` answers only the latest one, so a single unlink follows.
        for (button in listOf(R.id.card_more, R.id.card_menu)) {
            activity.card("NOTE-LIMA").findViewById<View>(button).performClick()
            val menu = ShadowPopupMenu.getLatestPopupMenu()
            assertEquals("Desvincular", menu.menu.getItem(0).title)
            shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.getItem(0))
        }
        confirm()
        until { activity.rows().size == 4 }
        assertFalse(server.machines.containsKey("dev_notebook"))
    }

    @Test
    fun connectAsksForThePasswordThenOpensTheRemoteScreen() {
        val activity = signedIn()
        // This device's connect button is disabled on its card, which is set by the adapter.
        assertFalse(activity.card("NOTE-LIMA").findViewById<View>(R.id.card_connect).isEnabled)
        activity.card("Caixa da loja").findViewById<View>(R.id.card_connect).performClick()
        // The first connect sends no password, so the 428 reply opens the password dialog.
        until { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        (dialogField(0) as EditText).setText("errada")
        confirm()
        // A wrong password comes back as a failure other than 428, so MainActivity shows a toast
        // instead of asking again.
        until { ShadowToast.getTextOfLatestToast() == "Senha de acesso incorreta." }
        activity.card("Caixa da loja").findViewById<View>(R.id.card_connect).performClick()
        until { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        (dialogField(0) as EditText).setText("acesso123")
        confirm()
        until { shadowOf(activity).peekNextStartedActivity() != null }
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(RemoteActivity::class.java.name, intent.component!!.className)
        // The session must be kept under the id the intent carries, with the card's name.
        val kept = RemoteSessionKeeper[intent.getStringExtra("session_id")!!]!!
        assertEquals("Caixa da loja", kept.name)
        assertTrue(kept.canControl && intent.getBooleanExtra("can_control", false))
    }

    @Test
    fun connectByIdTakesAnAccessCode() {
        val activity = signedIn()
        activity.findViewById<View>(R.id.connect_by_id).performClick()
        (dialogField(0) as EditText).setText("664201")
        confirm()
        until { shadowOf(activity).peekNextStartedActivity() != null }
        val intent = shadowOf(activity).nextStartedActivity
        assertFalse(intent.getBooleanExtra("can_control", true))
        assertEquals("dev_servidor", server.sessions[intent.getStringExtra("session_id")]!!.machine.id)
    }

    @Test
    fun logoutEndsTheServerSessionAndForgetsTheCookie() {
        val activity = signedIn(remember = true)
        val cookie = SessionStore.cookie!!
        activity.findViewById<View>(R.id.logout).performClick()
        until { activity.window.decorView.shown(R.id.login_content) }
        assertNull(SessionStore.cookie)
        assertNull(SessionStore.preferences(activity).getString("cookie", null))
        // The old cookie now gets 401, which shows the server session really ended.
        assertEquals(401, runCatching { AppServices.api.devices(cookie) }.exceptionOrNull().let { (it as ApiException).statusCode })
    }
}

/*
 * Robolectric tests for rules outside the remote screen. They check how ApiClient turns error
 * replies into ApiException, and how connecting by device id or access code handles the unattended
 * password, consent and view-only devices. They also check how DeviceAdapter binds and filters its
 * cards, and that PasswordVerifier's two derivation paths agree.
 */
package br.com.belmezo.mobile

import android.view.View
import android.widget.FrameLayout
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    /**
     * If the block throws anything but ApiException, the cast fails the test. It also fails when
     * nothing is thrown, because null cannot be cast to a non-null type.
     */
    private fun failure(block: () -> Unit) = runCatching(block).exceptionOrNull() as ApiException

    @Test
    fun checkKeepsTheServerMessageOrNamesTheStatus() {
        Host.start()
        val login = failure { AppServices.api.login(StubServer.EMAIL, "x", false) }
        // The server's own JSON error text reaches the message unchanged.
        assertEquals("E-mail ou senha incorretos." to 401, login.message to login.statusCode)
        // A plain server on a free port whose 500 reply carries HTML instead of JSON; the length 6
        // matches the six bytes written.
        val html = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        html.createContext("/") { it.sendResponseHeaders(500, 6); it.responseBody.write("<html>".toByteArray()); it.close() }
        html.start()
        val error = failure { ApiClient("http://127.0.0.1:${html.address.port}").devices("c=1") }
        html.stop(0)
        // With no JSON error to keep, the message falls back to naming the HTTP status.
        assertEquals("Falha na conexão com o servidor (HTTP 500)." to 500, error.message to error.statusCode)
    }

    @Test
    fun connectByDeviceOrCodeAsksForAndSendsThePassword() {
        val server = Host.start()
        val cookie = AppServices.api.login(StubServer.EMAIL, StubServer.PASSWORD, false).cookie
        // Both the device id and its access code reach dev_caixa, which has a password.
        for (target in listOf("dev_caixa", "731540")) {
            // No password gives 428 and a wrong one gives 403; the right one gives a session with
            // control.
            assertEquals(428, failure { AppServices.api.connect(cookie, target) }.statusCode)
            assertEquals(403, failure { AppServices.api.connect(cookie, target, "errada") }.statusCode)
            val session = AppServices.api.connect(cookie, target, "acesso123")
            assertTrue(session.canControl && server.sessions[session.id]!!.machine.id == "dev_caixa")
        }
        // 482913 belongs to a device without a password, so the password given is ignored.
        assertEquals("active", AppServices.api.connect(cookie, "482913", "ignorada").status)
        // dev_servidor is view-only, so it gives no control; dev_estoque needs consent, so its
        // session starts pending.
        assertFalse(AppServices.api.connect(cookie, "dev_servidor").canControl)
        assertEquals("pending_consent", AppServices.api.connect(cookie, "dev_estoque").status)
    }

    @Test
    fun deviceAdapterBindsCardsAndFiltersByClientAndTerm() {
        val actions = mutableListOf<String>()
        // Records each card action as id:action.
        val adapter = DeviceAdapter { device, action, _ -> actions += "${device.id}:$action" }
        val online = Device("dev_a", "Caixa", "ana", "cli_1", status = "online", lastSeenAt = "", accessCode = "XABC1")
        val offline = Device("dev_b", "Estoque", "bia", "", status = "offline", lastSeenAt = "")
        adapter.submit(listOf(online, offline, Device("dev_c", "Loja", "caio", "cli_2", status = "online", lastSeenAt = "")))
        val parent = FrameLayout(RuntimeEnvironment.getApplication())
        // Binds new holders for the first two devices, online then offline, outside any
        // RecyclerView layout.
        val cards = (0..1).map { adapter.createViewHolder(parent, 0).apply { adapter.bindViewHolder(this, it) }.itemView }
        assertEquals(listOf("●  ONLINE", "●  OFFLINE"), cards.map { it.text(R.id.device_status) })
        // Connect is enabled only for the online device.
        assertEquals(listOf(true, false), cards.map { it.findViewById<View>(R.id.card_connect).isEnabled })
        listOf(R.id.card_connect, R.id.card_details, R.id.card_edit, R.id.card_more, R.id.card_menu)
            .forEach { cards[0].findViewById<View>(it).performClick() }
        // card_more and card_menu both report the more action.
        assertEquals(listOf("connect", "details", "edit", "more", "more").map { "dev_a:$it" }, actions)

        fun shown(term: String, client: String) = adapter.apply { filter(term, client) }.itemCount
        assertEquals(3, shown("", ""))
        // The client key __unassigned__ selects devices with an empty client id, here only dev_b.
        assertEquals(1, shown("", "__unassigned__"))
        assertEquals(1, shown("", "cli_2"))
        // The term is trimmed and matched case-insensitively; only dev_a's access code XABC1
        // contains abc.
        assertEquals(1, shown(" abc ", ""))
        // Term and client filters apply together, and dev_c has no abc in any of its fields.
        assertEquals(0, shown("abc", "cli_2"))
        assertEquals(1, shown("DEV_B", ""))
        // Submitting a new list keeps the last filter, DEV_B, so one item shows.
        adapter.submit(listOf(online, offline))
        assertEquals(1, adapter.itemCount)
    }

    @Test
    fun passwordVerifierPathsAgreeWithinTheirBounds() {
        val salt = "sal".toByteArray()
        for (iterations in listOf(1, 3, 1000)) {
            // For each of these iteration counts, compatible and derive return the same bytes.
            assertArrayEquals(PasswordVerifier.compatible("senha", salt, iterations), PasswordVerifier.derive("senha", salt, iterations))
        }
        // 0 and 2,000,001 iterations lie outside what derive accepts.
        for (iterations in listOf(0, 2_000_001)) {
            assertTrue(runCatching { PasswordVerifier.derive("senha", salt, iterations) }.exceptionOrNull() is IllegalArgumentException)
        }
    }
}

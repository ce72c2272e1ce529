/*
 * Robolectric tests for the remote-control rules. They cover how RemoteViewport fits, pans, zooms
 * and maps touches, and how RemoteKeyboardConnection turns IME edits into key names. They also
 * cover how RemoteSessionKeeper and RemoteSessionService keep, prune and stop sessions. The last
 * two tests reset state with fresh() and drive the main looper with until() from Support.kt, so
 * each starts with an empty keeper and a new server.
 */
package br.com.belmezo.mobile

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RemoteRulesTest {
    /**
     * Context for the views and the keeper; its shadow records which services were stopped.
     */
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun viewportCoversPortraitContainsLandscapeAndClamps() {
        // A 1000x500 image covering a 1000x2000 screen scales by max(1000/1000, 2000/500) = 4, so
        // it is drawn 4000x2000 and overflows sideways.
        val viewport = RemoteViewport().apply { image(1000, 500); resize(1000, 2000, true) }
        assertEquals(4000f to 2000f, viewport.drawnWidth to viewport.drawnHeight)
        // Panning far right clamps left to 0, and far left to 1000 − 4000 = −3000, so the image's
        // edge never comes inside the screen's edge.
        viewport.pan(5000f, 0f)
        assertEquals(0f, viewport.left)
        viewport.pan(-99999f, 0f)
        assertEquals(-3000f, viewport.left)
        // Zoom stays between 1 and 5 however large or small the factor is.
        viewport.scale(10f, 500f, 1000f)
        assertEquals(5f, viewport.zoom)
        viewport.scale(0.01f, 500f, 1000f)
        assertEquals(1f, viewport.zoom)

        // Contain on 2000x800 scales by min(2000/1000, 800/500) = 1.6, giving 1600x800 centred at
        // left (2000 − 1600) / 2 = 200.
        viewport.resize(2000, 800, false)
        assertEquals(Triple(1600f, 800f, 200f), Triple(viewport.drawnWidth, viewport.drawnHeight, viewport.left))
        // x 100 lies left of the image, which starts at 200.
        assertNull(viewport.normalized(100f, 400f))
        assertNull(viewport.touchPosition(100f, 400f, 50f))
        // x 1000 maps to (1000 − 200) / 1600 = 0.5. With 50 as the third argument, y 850 lands on
        // the lower edge (1) and y 851 falls outside.
        assertEquals(0.5f to 1f, viewport.touchPosition(1000f, 850f, 50f))
        assertNull(viewport.touchPosition(1000f, 851f, 50f))
    }

    @Test
    fun keyboardTurnsEditsIntoKeysAndRefusesWhenItCannotSend() {
        var allowed = true
        val sent = mutableListOf<String>()
        // The first lambda decides whether sending is allowed, and the second collects each key
        // name sent.
        val keyboard = RemoteKeyboardConnection(View(app), { allowed }, { sent += it }, { false })
        keyboard.commitText("a\n\t", 1)
        // Going from helo to hello keeps the shared prefix hel, so it sends one Backspace and then
        // l and o.
        keyboard.setComposingText("helo", 1)
        keyboard.setComposingText("hello", 1)
        assertEquals("a Enter Tab h e l o Backspace l o".split(" "), sent)
        sent.clear()
        // The backspaces are capped at 128, while all 3 forward deletes are sent.
        keyboard.deleteSurroundingText(200, 3)
        assertEquals(List(128) { "Backspace" } + List(3) { "Delete" }, sent)
        sent.clear()
        allowed = false
        // || stops at the first true, so this passes only when both calls run and both refuse.
        assertFalse(keyboard.commitText("x", 1) || keyboard.deleteSurroundingText(1, 0))
        assertEquals(emptyList<String>(), sent)
    }

    @Test
    fun keeperKeepsTheFirstSessionAndStopsTheServiceWithTheLast() {
        fresh()
        val first = KeptRemoteSession("a", "A", "c=1", true, lastViewedAt = 0)
        RemoteSessionKeeper.keep(app, first)
        // Keeping an id that is already held does not replace the first instance, and that
        // instance's lastViewedAt ends above 0.
        RemoteSessionKeeper.keep(app, first.copy(name = "outro"))
        assertSame(first, RemoteSessionKeeper["a"])
        assert(first.lastViewedAt > 0)
        RemoteSessionKeeper.keep(app, KeptRemoteSession("b", "B", "c=1", true))
        // The service keeps running while any session is held and is stopped when the last one
        // closes.
        RemoteSessionKeeper.close(app, "a")
        assertNull(shadowOf(app).nextStoppedService)
        RemoteSessionKeeper.close(app, "b")
        assertEquals(RemoteSessionService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    @Test
    fun heartbeatClosesSessionsTheServerEndedOrThatWaitTooLongForConsent() {
        val server = fresh()
        val cookie = AppServices.api.login(StubServer.EMAIL, StubServer.PASSWORD, false).cookie
        // Opens a real session on the server and keeps it locally; openedAt can be set in the
        // past.
        fun keep(target: String, openedAt: Long = System.currentTimeMillis()) = AppServices.api.connect(cookie, target).id
            .also { RemoteSessionKeeper.keep(app, KeptRemoteSession(it, target, cookie, true, openedAt = openedAt)) }
        val ended = keep("dev_recepcao")
        // Dropping the session from the server's map makes the server report it as gone.
        server.sessions.remove(ended)
        // dev_estoque needs consent, so this session waits in pending_consent. Opened 125 s ago,
        // it has waited too long, while the next session from the same device is recent.
        val late = keep("dev_estoque", System.currentTimeMillis() - 125_000)
        val waiting = keep("dev_estoque")
        val active = keep("dev_servidor")
        val service = Robolectric.buildService(RemoteSessionService::class.java).create().get()
        // Creating the service starts its heartbeat. The ended and late sessions are closed, while
        // the waiting and active ones stay.
        until { RemoteSessionKeeper[ended] == null && RemoteSessionKeeper[late] == null }
        assertEquals(setOf(waiting, active), RemoteSessionKeeper.all().map { it.id }.toSet())
        // Once the server knows neither remaining session, both are dropped and the emptied keeper
        // stops the service.
        server.sessions.keys.removeAll(setOf(waiting, active))
        until { shadowOf(app).nextStoppedService?.component?.className == RemoteSessionService::class.java.name }
        service.onDestroy()
    }
}

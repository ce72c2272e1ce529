/*
 * These tests open RemoteActivity the way MainActivity does: connect through `AppServices.api`,
 * keep the session, then launch the intent from `resumeIntent`. Native graphics mode lets a test
 * render Screen into a bitmap and read its pixels, so drawing is checked by colour. Input is
 * checked against what the stub server recorded for the session, in order. The notification test
 * also covers RemoteSessionService's text, actions and stop action.
 */
package br.com.belmezo.mobile

import android.app.Notification
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RemoteActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var server: StubServer
    private lateinit var cookie: String

    @Before
    fun setUp() {
        server = fresh()
        cookie = AppServices.api.login(StubServer.EMAIL, StubServer.PASSWORD, false).cookie
    }

    private fun open(target: String): ActivityController<RemoteActivity> {
        // No password is given, so only devices the stub lets in without one can be opened here.
        val session = AppServices.api.connect(cookie, target)
        val kept = KeptRemoteSession(session.id, target, cookie, session.canControl)
        RemoteSessionKeeper.keep(app, kept)
        return Robolectric.buildActivity(RemoteActivity::class.java, RemoteSessionKeeper.resumeIntent(app, kept)).setup()
    }

    private fun RemoteActivity.id() = intent.getStringExtra("session_id")!!

    /**
     * Screen is a private inner class, so it is found by its simple class name.
     */
    private fun RemoteActivity.screen() = window.decorView.all().first { it.javaClass.simpleName == "Screen" }

    private fun RemoteActivity.button(text: String) = window.decorView.all().firstOrNull { it is Button && it.text == text }

    private fun View.picture() = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).also { draw(Canvas(it)) }

    /**
     * DOWN and UP at the same time and point make a single tap at the centre.
     */
    private fun View.tap() {
        val time = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            dispatchTouchEvent(MotionEvent.obtain(time, time, action, width / 2f, height / 2f, 0))
        }
    }

    private fun inputs(activity: RemoteActivity) = server.sessions[activity.id()]!!.inputs.map { it.toString() }

    @Test
    fun remoteScreenDrawsEachNewFrame() {
        // This screen is expected to stay black, the case where no frame has been drawn.
        val pending = open("dev_estoque").get().screen()
        val screen = open("dev_recepcao").get().screen()
        // The centre must reach the colour of the stub's frame.
        until { screen.picture().let { it.getPixel(it.width / 2, it.height / 2) } == Color.rgb(16, 60, 110) }
        assertEquals(Color.BLACK, pending.picture().let { it.getPixel(it.width / 2, it.height / 2) })
        val before = screen.picture()
        // The tap has to bring a different frame version, which the poll loop then redraws.
        screen.tap()
        until { !screen.picture().sameAs(before) }
    }

    @Test
    fun remoteInputGoesOutOnlyWhenTheSessionCanControl() {
        val activity = open("dev_recepcao").get()
        val screen = activity.screen()
        // The test waits until a frame is drawn, so the viewport knows the image size and the tap
        // maps onto the picture.
        until { screen.picture().getPixel(0, screen.height / 2) != Color.BLACK }
        screen.tap()
        // One commit carrying "o\n" has to yield the two keys "o" and "Enter".
        screen.onCreateInputConnection(EditorInfo())!!.commitText("o\n", 1)
        screen.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT))
        until { inputs(activity).size == 4 }
        assertEquals(
            listOf("""{"type":"click","x":0.5,"y":0.5}""", """{"type":"key","key":"o"}""",
                """{"type":"key","key":"Enter"}""", """{"type":"key","key":"ArrowLeft"}"""),
            inputs(activity)
        )
        activity.button("Teclado")!!.performClick()
        assertTrue(shadowOf(app.getSystemService(InputMethodManager::class.java)).isSoftInputVisible)

        // A view-only session has no keyboard button. Its text and key input return false, and
        // nothing reaches the server.
        val viewOnly = open("dev_servidor").get()
        assertNull(viewOnly.button("Teclado"))
        viewOnly.screen().tap()
        assertFalse(viewOnly.screen().onCreateInputConnection(EditorInfo())!!.commitText("x", 1))
        assertFalse(viewOnly.screen().dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)))
        // The sleep gives the worker time to send anything queued, so the empty list means nothing
        // went out.
        Thread.sleep(500)
        assertEquals(emptyList<String>(), inputs(viewOnly))
    }

    @Test
    fun keptSessionIsNamedByTheNotificationAndEndsFromIt() {
        val controller = open("dev_recepcao")
        val first = controller.get()
        open("dev_servidor")
        // Resuming calls `keep` again, which makes the first session the latest one and therefore
        // the one the notification names.
        controller.pause().resume()
        assertEquals(first.id(), RemoteSessionKeeper.latest()!!.id)
        val service = Robolectric.buildService(RemoteSessionService::class.java).create().get()
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("dev_recepcao • toque para voltar à conexão", notification.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(listOf("Voltar à conexão", "Encerrar"), notification.actions.map { it.title })
        val resume = shadowOf(notification.actions[0].actionIntent).savedIntent
        assertEquals(RemoteActivity::class.java.name to first.id(), resume.component!!.className to resume.getStringExtra("session_id"))
        assertEquals(notification.contentIntent, notification.actions[0].actionIntent)

        // Back finishes the screen but leaves the session kept.
        first.onBackPressed()
        assertTrue(first.isFinishing && RemoteSessionKeeper[first.id()] != null)
        // The notification's second action, handled by the service, is what closes the session
        // here.
        service.onStartCommand(shadowOf(notification.actions[1].actionIntent).savedIntent, 0, 1)
        assertNull(RemoteSessionKeeper[first.id()])
        until { !server.sessions.containsKey(first.id()) }
        service.onDestroy()
    }

    @Test
    fun endButtonClosesTheSessionAndTheScreen() {
        val activity = open("dev_recepcao").get()
        activity.button("Encerrar")!!.performClick()
        assertTrue(activity.isFinishing)
        assertNull(RemoteSessionKeeper[activity.id()])
        // Closing the kept session also stops the foreground service.
        assertEquals(RemoteSessionService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        until { server.sessions.isEmpty() }
    }
}

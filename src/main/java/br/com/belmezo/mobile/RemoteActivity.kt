/*
 * The remote screen of a kept session, opened through RemoteSessionKeeper.resumeIntent. While it
 * shows, it polls the session's frames about once a second and draws each new one through
 * RemoteViewport. When the session can be controlled, taps and keys go out as input events. Back
 * leaves the session running; "Encerrar" ends it.
 */
package br.com.belmezo.mobile

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.view.GestureDetector
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * `frame` and `version` hold the last decoded picture and the version it came with. `polling`
 * decides whether the poll loop may schedule itself again. Screenshots and input share one worker,
 * so they run one after another.
 */
class RemoteActivity : Activity() {
    private lateinit var session: KeptRemoteSession
    private lateinit var screen: Screen
    private val viewport = RemoteViewport()
    private val worker = Executors.newSingleThreadExecutor()
    private val handler = Handler(Looper.getMainLooper())
    private var frame: Bitmap? = null
    private var version: String? = null
    private var polling = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra is looked up as "". With no kept session the activity finishes at once,
        // before `screen` is set.
        session = RemoteSessionKeeper[intent.getStringExtra("session_id") ?: ""] ?: return finish()
        // Control comes from the intent extra, not from `session.canControl`.
        val canControl = intent.getBooleanExtra("can_control", false)
        screen = Screen(this, canControl)
        val fit = Button(this).apply {
            text = "Ajustar"
            setOnClickListener {
                // The toggle switches between fill and fit. The label then names the mode the next
                // tap switches to.
                if (viewport.fillsScreen) viewport.fit() else viewport.fill()
                text = if (viewport.fillsScreen) "Ajustar" else "Preencher"
                screen.invalidate()
            }
        }
        val bar = LinearLayout(this).apply {
            setBackgroundColor(ContextCompat.getColor(context, R.color.header))
            addView(TextView(context).apply {
                text = intent.getStringExtra("session_name")
                setTextColor(Color.WHITE)
                setPadding(24, 0, 0, 0)
            }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            addView(fit)
            if (canControl) addView(Button(context).apply {
                text = "Teclado"
                setOnClickListener {
                    // Screen takes focus first, because the soft keyboard attaches to the focused
                    // view.
                    screen.requestFocus()
                    (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).showSoftInput(screen, 0)
                }
            })
            addView(Button(context).apply {
                text = "Encerrar"
                setOnClickListener {
                    // "Encerrar" closes the kept session before finishing. Plain back only
                    // finishes, leaving the session kept, as the tests check.
                    RemoteSessionKeeper.close(this@RemoteActivity, session.id)
                    finish()
                }
            })
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(bar)
            addView(screen, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        })
        screen.requestFocus()
    }

    override fun onResume() {
        super.onResume()
        // This guard covers the `finish()` from `onCreate`, where `screen` was never set and no
        // polling should start.
        if (isFinishing) return
        // Marks the session as the one viewed last, which the service's notification names.
        RemoteSessionKeeper.keep(this, session)
        // `polling` is set before the first post. `onPause` clears it and removes the pending
        // callback. A screenshot already on the worker still returns, but it no longer schedules
        // another poll.
        polling = true
        handler.post(poll)
    }

    override fun onPause() {
        polling = false
        handler.removeCallbacks(poll)
        super.onPause()
    }

    override fun onDestroy() {
        worker.shutdownNow()
        super.onDestroy()
    }

    private val poll: Runnable = Runnable {
        // When the session has been closed elsewhere, such as from the service's notification, the
        // screen finishes at the next tick.
        if (RemoteSessionKeeper[session.id] == null) return@Runnable finish()
        worker.execute {
            // Any failure becomes null, so a failed request draws nothing and the loop simply
            // tries again next tick.
            val next = runCatching { session.api.screenshot(session.cookie, session.id) }.getOrNull()
            runOnUiThread {
                val bytes = next?.bytes
                // No frame yet (204), or the same frame as the last one drawn, is skipped.
                if (bytes != null && (frame == null || next.version != version)) {
                    // If decoding fails, `frame` and `version` stay unchanged, so the same version
                    // is decoded again when it next arrives.
                    BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.let {
                        frame = it
                        version = next.version
                        // The viewport learns the image size from every new frame before the
                        // redraw, so its drawn rectangle matches that frame.
                        viewport.image(it.width, it.height)
                        screen.invalidate()
                    }
                }
                // The next poll is posted one second after this reply, so the real interval is one
                // second plus the request time.
                if (polling) handler.postDelayed(poll, 1000)
            }
        }
    }

    private fun send(event: JSONObject) {
        // Input is queued behind any screenshot already on the worker. A failed send is dropped
        // without notice.
        worker.execute { runCatching { session.api.input(session.cookie, session.id, event) } }
    }

    private fun sendKey(key: String) = send(JSONObject().put("type", "key").put("key", key))

    /**
     * Without control this returns false, so the system handles the key. The listed keys map to
     * key names. Any other key sends its character, for example KEYCODE_A gives "a". A key with no
     * character (0) returns false.
     */
    private fun hardwareKey(event: KeyEvent): Boolean {
        if (!screen.canControl) return false
        val key = when (event.keyCode) {
            KeyEvent.KEYCODE_ENTER -> "Enter"
            KeyEvent.KEYCODE_TAB -> "Tab"
            KeyEvent.KEYCODE_DEL -> "Backspace"
            KeyEvent.KEYCODE_ESCAPE -> "Escape"
            KeyEvent.KEYCODE_DPAD_LEFT -> "ArrowLeft"
            KeyEvent.KEYCODE_DPAD_RIGHT -> "ArrowRight"
            KeyEvent.KEYCODE_DPAD_UP -> "ArrowUp"
            KeyEvent.KEYCODE_DPAD_DOWN -> "ArrowDown"
            else -> event.unicodeChar.takeIf { it != 0 }?.toChar()?.toString()
        } ?: return false
        sendKey(key)
        return true
    }

    private inner class Screen(context: Context, val canControl: Boolean) : View(context) {
        private val paint = Paint(Paint.FILTER_BITMAP_FLAG)
        private val drawn = RectF()
        private val scaler = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
            override fun onScale(detector: ScaleGestureDetector): Boolean {
                viewport.scale(detector.scaleFactor, detector.focusX, detector.focusY)
                invalidate()
                return true
            }
        })
        private val gestures = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
            // `onScroll` reports the previous position minus the current one, so the signs are
            // flipped to move the image with the finger.
            override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
                viewport.pan(-distanceX, -distanceY)
                invalidate()
                return true
            }

            override fun onSingleTapUp(e: MotionEvent): Boolean {
                // A tap at the centre of the picture becomes (0.5, 0.5), as the tests expect. A
                // null point is not sent.
                val point = viewport.normalized(e.x, e.y)
                if (canControl && point != null) {
                    send(JSONObject().put("type", "click").put("x", point.first.toDouble()).put("y", point.second.toDouble()))
                }
                return true
            }
        })

        init {
            setBackgroundColor(Color.BLACK)
            isFocusableInTouchMode = true
        }

        /**
         * The last argument tells the viewport whether the view is taller than it is wide.
         */
        override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) = viewport.resize(w, h, h > w)

        override fun onDraw(canvas: Canvas) {
            // Until the first frame decodes, only the black background shows.
            val image = frame ?: return
            drawn.set(viewport.left, viewport.top, viewport.left + viewport.drawnWidth, viewport.top + viewport.drawnHeight)
            canvas.drawBitmap(image, null, drawn, paint)
        }

        override fun onTouchEvent(event: MotionEvent): Boolean {
            // The scale detector sees every event, but the gesture detector only sees events
            // outside a pinch, so a pinch is not also read as a pan or a tap.
            scaler.onTouchEvent(event)
            if (!scaler.isInProgress) gestures.onTouchEvent(event)
            return true
        }

        /**
         * The soft keyboard attaches to Screen only when the session can control.
         */
        override fun onCheckIsTextEditor() = canControl

        override fun onCreateInputConnection(outAttrs: EditorInfo): InputConnection {
            outAttrs.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            outAttrs.imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI
            // `canControl` is passed as a function, alongside `sendKey` for typed text and
            // `hardwareKey` for key events. The tests show "o\n" arriving as the keys "o" and
            // "Enter".
            return RemoteKeyboardConnection(this, { canControl }, ::sendKey, ::hardwareKey)
        }

        /**
         * Keys that `hardwareKey` does not send fall through to the view's default handling.
         */
        override fun onKeyDown(keyCode: Int, event: KeyEvent) = hardwareKey(event) || super.onKeyDown(keyCode, event)
    }
}

/*
 * Helpers shared by the Robolectric tests. They reset process-wide state before starting a new
 * server and run the main looper until a condition holds. They also read views by id, sign in
 * through MainActivity's form and walk a view tree.
 */
package br.com.belmezo.mobile

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import java.time.Duration
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A new stand-in server, with the app's process-wide state cleared. */
fun fresh(): StubServer {
    SessionStore.cookie = null
    // Closing every kept session here means no session or service from an earlier test survives.
    RemoteSessionKeeper.closeAll(RuntimeEnvironment.getApplication())
    return Host.start()
}

/** Runs the main looper, its clock 100 ms on a step, until the condition holds. */
fun until(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 20_000
    while (true) {
        // idleFor advances the looper's fake clock so delayed posts such as polls fire; the sleep
        // below gives background threads time to answer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        if (condition()) return
        // Gives up with IllegalStateException after 20 s of real time.
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
    }
}

fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

fun View.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

fun MainActivity.rows(): List<View> {
    val list = findViewById<RecyclerView>(R.id.devices)
    val adapter = list.adapter!!
    // Binds a new holder for each item instead of reading laid-out children, so every row is built
    // whether or not it would be on screen.
    return (0 until adapter.itemCount).map { adapter.createViewHolder(list, 0).apply { adapter.bindViewHolder(this, it) }.itemView }
}

/**
 * Throws NoSuchElementException when no row has that name.
 */
fun MainActivity.card(name: String) = rows().first { it.text(R.id.device_name) == name }

/** MainActivity signed in through its form and showing the loaded device list. */
fun signedIn(remember: Boolean = false): MainActivity {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val root = activity.window.decorView
    root.findViewById<TextView>(R.id.email).text = StubServer.EMAIL
    root.findViewById<TextView>(R.id.password).text = StubServer.PASSWORD
    root.findViewById<CheckBox>(R.id.remember).isChecked = remember
    root.findViewById<View>(R.id.login).performClick()
    until { root.shown(R.id.devices_content) && activity.rows().isNotEmpty() }
    return activity
}

/**
 * Returns the view first, then each child's subtree in order.
 */
fun View.all(): List<View> = listOf(this) + ((this as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { group.getChildAt(it).all() } } ?: emptyList())

/*
 * Process-wide registry of open remote sessions keyed by id, shared by the foreground service and
 * any caller that keeps or closes a session. keep stores a session and starts the foreground
 * service. close removes a session and sends the server close on a background thread. It also
 * stops the service once the map is empty, unless the caller asks it not to.
 */
package br.com.belmezo.mobile

import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

object RemoteSessionKeeper {
    private val sessions = ConcurrentHashMap<String, KeptRemoteSession>()
    private val closer = Executors.newCachedThreadPool()

    operator fun get(id: String) = sessions[id]
    fun all(): List<KeptRemoteSession> = sessions.values.toList()
    fun latest() = sessions.values.maxByOrNull { it.lastViewedAt }

    fun keep(context: Context, session: KeptRemoteSession): Boolean {
        // putIfAbsent keeps the first object registered for an id, so a duplicate keep only
        // refreshes lastViewedAt on that stored object.
        val existing = sessions.putIfAbsent(session.id, session)
        val stored = existing ?: session
        stored.lastViewedAt = System.currentTimeMillis()
        return try {
            ContextCompat.startForegroundService(
                context,
                Intent(context, RemoteSessionService::class.java)
            )
            true
        } catch (_: RuntimeException) {
            // Rolls back only an entry this call added, and the two-argument remove leaves the map
            // alone if the id now maps to a different object.
            if (existing == null) sessions.remove(session.id, session)
            false
        }
    }

    fun close(context: Context, id: String, stopIfEmpty: Boolean = true) {
        val session = sessions.remove(id) ?: return
        // The server close runs off the caller's thread, and any failure from it is swallowed.
        closer.execute { runCatching { session.api.close(session.cookie, session.id) } }
        if (stopIfEmpty && sessions.isEmpty()) {
            context.stopService(Intent(context, RemoteSessionService::class.java))
        }
    }

    fun closeAll(context: Context) {
        all().forEach { close(context, it.id, stopIfEmpty = false) }
    }

    fun resumeIntent(context: Context, session: KeptRemoteSession): Intent =
        Intent(context, RemoteActivity::class.java)
            .putExtra("session_id", session.id)
            .putExtra("session_name", session.name)
            .putExtra("can_control", session.canControl)
            .addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP or
                    Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
            )
}

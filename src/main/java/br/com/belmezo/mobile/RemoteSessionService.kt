/*
 * Foreground service that keeps remote sessions alive while the user is in other apps. On creation
 * it posts an ongoing notification for the most recently viewed session in RemoteSessionKeeper. It
 * also starts a five-second heartbeat that pings every kept session and closes those the server no
 * longer reports as active. The notification's tap and actions either resume that session or send
 * ACTION_END back here, which closes it and stops the service once none remain. Removing the app's
 * task closes every session.
 */
package br.com.belmezo.mobile

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

class RemoteSessionService : Service() {
    companion object {
        private const val CHANNEL = "remote-active-session"
        private const val NOTIFICATION = 7401
        private const val ACTION_END = "br.com.belmezo.mobile.END_REMOTE_SESSION"
    }

    /**
     * A single thread with a fixed delay means heartbeat rounds never overlap, and shutdownNow in
     * onDestroy ends the schedule.
     */
    private val heartbeat = Executors.newSingleThreadScheduledExecutor()

    override fun onCreate() {
        super.onCreate()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager::class.java).createNotificationChannel(
                NotificationChannel(
                    CHANNEL, "Conexão remota ativa", NotificationManager.IMPORTANCE_LOW
                ).apply {
                    description = "Permite retornar à conexão e encerrá-la ao usar outros aplicativos."
                    setSound(null, null)
                }
            )
        }
        // A service started with startForegroundService must call startForeground promptly, so the
        // notification is posted here before the heartbeat begins.
        showNotification()
        heartbeat.scheduleWithFixedDelay({
            RemoteSessionKeeper.all().forEach { session ->
                try {
                    session.api.heartbeat(session.cookie, session.id)
                    val active = session.api.activeSession(session.cookie, session.id)
                    // A session still pending consent more than 120000 ms after openedAt counts as
                    // expired: opened at t and still pending at t+125 s, it is closed.
                    val expiredConsent = active?.status == "pending_consent" &&
                        System.currentTimeMillis() - session.openedAt > 120_000
                    if (active == null || expiredConsent) {
                        // Closing the last session from this loop stops the service.
                        RemoteSessionKeeper.close(this, session.id)
                    }
                } catch (e: Exception) {
                    // Only these HTTP statuses end the session, and any other failure leaves it to
                    // be tried again on the next 5 s round.
                    if (e is ApiException && e.statusCode in listOf(401, 403, 404, 410)) {
                        RemoteSessionKeeper.close(this, session.id)
                    }
                }
            }
        }, 0, 5, TimeUnit.SECONDS)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_END) {
            intent.getStringExtra("session_id")?.let {
                RemoteSessionKeeper.close(this, it, stopIfEmpty = false)
            }
        }
        // After any end request, the service stops if no session remains and otherwise reposts the
        // notification for the latest one.
        if (RemoteSessionKeeper.latest() == null) stopSelf() else showNotification()
        return START_NOT_STICKY
    }

    private fun showNotification() {
        val session = RemoteSessionKeeper.latest()
        val builder = NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_monitor)
            .setContentTitle("Acesso remoto ativo")
            .setContentText(
                session?.name?.let { "$it • toque para voltar à conexão" }
                    ?: "Finalizando conexão…"
            )
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setSilent(true)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
        if (session != null) {
            // Both PendingIntents use the session id's hash as request code, and
            // FLAG_UPDATE_CURRENT replaces their extras when the same session is posted again.
            val resume = PendingIntent.getActivity(
                this,
                session.id.hashCode(),
                RemoteSessionKeeper.resumeIntent(this, session),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            val end = PendingIntent.getService(
                this,
                session.id.hashCode(),
                Intent(this, RemoteSessionService::class.java)
                    .setAction(ACTION_END)
                    .putExtra("session_id", session.id),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            builder
                .setContentIntent(resume)
                .addAction(R.drawable.ic_monitor, "Voltar à conexão", resume)
                .addAction(R.drawable.ic_close, "Encerrar", end)
        }
        val notification = builder.build()
        // API 34 requires a foreground service type, API 29 to 33 take the three-argument form
        // with 0, and older releases only have the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(
                NOTIFICATION,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
            )
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION, notification, 0)
        } else {
            startForeground(NOTIFICATION, notification)
        }
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        // Swiping the app away from recents ends every kept session, not just the latest.
        RemoteSessionKeeper.closeAll(this)
        stopSelf()
    }

    override fun onDestroy() {
        heartbeat.shutdownNow()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null
}

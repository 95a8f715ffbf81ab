/*
 * Builds and posts a high-priority notification on its own channel, with a tap action that opens
 * MainActivity and an inline reply action that broadcasts to ReplyReceiver. The constructor
 * registers the channel, so a notification can be posted as soon as the helper exists. Every call
 * uses the same notification ID, so a new notification replaces the one already shown.
 */
package nu.brivotra.fjord.util

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.RemoteInput
import nu.brivotra.fjord.MainActivity
import nu.brivotra.fjord.R
import nu.brivotra.fjord.receiver.ReplyReceiver

class NotificationHelper(private val context: Context) {

    companion object {
        /**
         * The channel is created and the builder posts under this same ID, so the two must stay
         * equal.
         */
        const val CHANNEL_ID = "fjord_notifications"
        /**
         * Shared by every call, so each new post replaces the previous notification instead of
         * adding another.
         */
        const val NOTIFICATION_ID = 1001
        /**
         * Key under which the typed reply text is stored in the RemoteInput results that
         * ReplyReceiver reads.
         */
        const val KEY_TEXT_REPLY = "key_text_reply"
    }

    init {
        createNotificationChannel()
    }

    private fun createNotificationChannel() {
        // Notification channels exist only from API 26. Older versions skip this step and rely on
        // the builder's priority instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = "Notificações Fjord"
            val descriptionText = "Alertas de status e mensagens do servidor Fjord"
            val importance = NotificationManager.IMPORTANCE_HIGH
            val channel = NotificationChannel(CHANNEL_ID, name, importance).apply {
                description = descriptionText
                setShowBadge(true)
                enableVibration(true)
            }

            val notificationManager: NotificationManager =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Registering an existing channel ID again does not create a duplicate, so each new
            // helper instance can safely run this step.
            notificationManager.createNotificationChannel(channel)
        }
    }

    fun showStatusNotification(title: String, message: String, badgeCount: Int = 1, fromId: Int? = null) {
        val intent = Intent(context, MainActivity::class.java).apply {
            // Starts MainActivity in a fresh task and clears any activities already in that task.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }
        val pendingIntent: PendingIntent = PendingIntent.getActivity(
            context, 0, intent, PendingIntent.FLAG_IMMUTABLE
        )

        // 1. Configurar Input de Resposta (Reply Interativo)
        val remoteInput = RemoteInput.Builder(KEY_TEXT_REPLY).run {
            setLabel("Sua resposta...")
            build()
        }

        val replyIntent = Intent(context, ReplyReceiver::class.java).apply {
            // A null fromId is sent as 0.
            putExtra("serverId", fromId ?: 0)
        }

        // FLAG_UPDATE_CURRENT overwrites the extras of an existing matching pending intent, so the
        // latest serverId is the one delivered. FLAG_MUTABLE lets the system add the typed reply
        // to the intent.
        val replyPendingIntent = PendingIntent.getBroadcast(
            context, 0, replyIntent, PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        val replyAction = NotificationCompat.Action.Builder(
            R.drawable.ic_launcher_foreground, "Responder", replyPendingIntent
        ).addRemoteInput(remoteInput)
         .build()

        // 2. Construir a Notificação
        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.fjord_app_icon_1786740768799)
            .setContentTitle(title)
            .setContentText(message)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(pendingIntent)
            .addAction(replyAction)
            .setAutoCancel(true)
            .setNumber(badgeCount) // Badge count

        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.notify(NOTIFICATION_ID, builder.build())
    }
}

/*
 * Sends a typed reply through the notification's own action intent and checks the confirmation
 * that replaces it; an intent without reply text posts nothing.
 */
package nu.brivotra.fjord

import android.content.Intent
import android.os.Bundle
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.app.RemoteInput
import nu.brivotra.fjord.receiver.ReplyReceiver
import nu.brivotra.fjord.util.NotificationHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ReplyReceiverTest {

    @Test
    fun replyTypedIntoTheNotificationIsConfirmed() {
        NotificationHelper(appContext).showStatusNotification("Fjord App", "Olá")
        val reply = NotificationCompat.getAction(postedNotifications().single(), 0)!!

        val typed = Intent()
        // Packs the text into the intent the way the system does when a user replies from the
        // notification.
        RemoteInput.addResultsToIntent(
            reply.remoteInputs!!,
            typed,
            Bundle().apply { putCharSequence(NotificationHelper.KEY_TEXT_REPLY, "Já vou") }
        )
        reply.actionIntent!!.send(appContext, 0, typed)
        // The broadcast is delivered on the main looper, so the looper must be idled before
        // checking.
        shadowOf(Looper.getMainLooper()).idle()

        // Only the confirmation remains posted.
        val notification = postedNotifications().single()
        assertEquals("FJORD", notification.title)
        assertEquals("Resposta enviada com sucesso!", notification.text)
    }

    @Test
    fun intentWithoutRemoteInputDoesNothing() {
        ReplyReceiver().onReceive(appContext, Intent(appContext, ReplyReceiver::class.java))
        assertTrue(postedNotifications().isEmpty())
    }
}

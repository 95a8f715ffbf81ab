/*
 * Posts a status notification and inspects it through Robolectric shadows. It checks the channel,
 * the texts and the badge number, the content intent back to MainActivity, and the first action, a
 * direct reply wired to ReplyReceiver.
 */
package nu.brivotra.fjord

import android.app.NotificationManager
import androidx.core.app.NotificationCompat
import nu.brivotra.fjord.receiver.ReplyReceiver
import nu.brivotra.fjord.util.NotificationHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationHelperTest {

    @Test
    fun statusNotificationOpensTheAppAndOffersADirectReply() {
        // badgeCount ends up as the notification's number.
        NotificationHelper(appContext).showStatusNotification("Fjord App", "Olá", badgeCount = 3)

        val nm = appContext.getSystemService(NotificationManager::class.java)!!
        assertNotNull(nm.getNotificationChannel(NotificationHelper.CHANNEL_ID))
        // Posted under the fixed NOTIFICATION_ID, so a later notification with that id replaces
        // this one.
        val notification = shadowOf(nm).getNotification(NotificationHelper.NOTIFICATION_ID)
        assertEquals(NotificationHelper.CHANNEL_ID, notification.channelId)
        assertEquals("Fjord App", notification.title)
        assertEquals("Olá", notification.text)
        assertEquals(3, notification.number)
        assertEquals(
            MainActivity::class.java.name,
            shadowOf(notification.contentIntent).savedIntent.component!!.className
        )

        val reply = NotificationCompat.getAction(notification, 0)!!
        assertEquals("Responder", reply.title)
        // The reply text comes back under KEY_TEXT_REPLY, which is where ReplyReceiverTest puts
        // the typed text.
        assertEquals(NotificationHelper.KEY_TEXT_REPLY, reply.remoteInputs!!.single().resultKey)
        assertEquals(
            ReplyReceiver::class.java.name,
            shadowOf(reply.actionIntent).savedIntent.component!!.className
        )
    }
}

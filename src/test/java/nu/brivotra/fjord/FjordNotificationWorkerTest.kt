/*
 * Runs FjordNotificationWorker.doWork directly, with the selected server's URL pointing at a
 * MockWebServer. Each run first sends a HEAD ping, which is logged as an uptime entry. Only when a
 * token is set does it go on to poll the conversation list. A notification then reports either the
 * missed messages or an offline server. Responses are queued in the order the requests arrive.
 */
package nu.brivotra.fjord

import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import nu.brivotra.fjord.data.FjordRepository
import nu.brivotra.fjord.data.ServerEntity
import nu.brivotra.fjord.worker.FjordNotificationWorker
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FjordNotificationWorkerTest {
    private val server = MockWebServer()
    private val repository: FjordRepository = repositoryOnEmptyDatabase()

    @After
    fun tearDown() = server.shutdown()

    /**
     * Calls doWork itself, without WorkManager scheduling.
     */
    private fun runWorker(): ListenableWorker.Result = runBlocking {
        TestListenableWorkerBuilder<FjordNotificationWorker>(appContext).build().doWork()
    }

    /**
     * The token goes in customUserAgent and the secret in sharedSecretHex, where the worker reads
     * them; an empty token means no poll.
     */
    private fun selectServer(token: String = "", psk: String = "") = runBlocking {
        repository.saveServer(
            ServerEntity(
                name = "Casa", url = server.url("/").toString(), isSelected = true,
                customUserAgent = token, sharedSecretHex = psk
            )
        )
    }

    @Test
    fun pollsMissedMessagesWithTheTokenAndNotifiesTheirCount() {
        // The empty 200 answers the HEAD ping; the JSON answers the poll.
        server.enqueue(MockResponse())
        server.enqueue(MockResponse().setBody("""[{"id":7,"lastMessage":{"id":70}},{"id":8,"lastMessage":{"id":80}}]"""))
        selectServer(token = "tok")

        assertEquals(ListenableWorker.Result.success(), runWorker())

        assertEquals("HEAD", server.takeRequest().method)
        val poll = server.takeRequest()
        assertEquals("/api/chat/conversations", poll.path)
        // The stored token is sent as a FORTAKEN cookie.
        assertEquals("FORTAKEN=tok", poll.getHeader("Cookie"))
        val notification = postedNotifications().single()
        assertEquals("Fjord App", notification.title)
        // Two conversations whose newest ids are not stored locally count as two missed messages.
        assertEquals("Você recebeu 2 novas mensagens.", notification.text)
        assertEquals(2, notification.number)
        assertTrue(runBlocking { repository.uptimeLogs.first() }.single().isOnline)
    }

    @Test
    fun offlineServerRaisesTheAlertAndSkipsPollingWithoutToken() {
        // A 503 marks the server offline; no poll follows because no token is set, so only one
        // request reaches the server.
        server.enqueue(MockResponse().setResponseCode(503))
        selectServer()

        runWorker()

        val notification = postedNotifications().single()
        assertEquals("Alerta de Servidor", notification.title)
        assertEquals("O servidor Casa está offline!", notification.text)
        assertFalse(runBlocking { repository.uptimeLogs.first() }.single().isOnline)
        assertEquals(1, server.requestCount)
    }

    @Test
    fun undecryptableNewestEntryKeepsTheCountPreview() {
        server.enqueue(MockResponse())
        server.enqueue(MockResponse().setBody("""[{"id":9,"lastMessage":{"id":90}}]"""))
        // With a secret set, the count text is still shown for a single entry.
        selectServer(token = "tok", psk = "00ff")

        runWorker()

        assertEquals("Você recebeu 1 novas mensagens.", postedNotifications().single().text)
    }

    @Test
    fun noSelectedServerSucceedsAndShowsNothing() {
        assertEquals(ListenableWorker.Result.success(), runWorker())
        assertTrue(postedNotifications().isEmpty())
    }
}

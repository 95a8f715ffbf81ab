/*
 * Drives FjordRepository on an empty Robolectric database, with a MockWebServer for pings and
 * conversation polls. The tests cover server selection and the Flows that follow each write, and
 * bookmarks listed newest first. They also cover the HEAD-then-GET ping with its uptime log, and
 * message storage that updates a conversation's preview and unread count. The rest check
 * missed-message detection against stored ids and clearAllData restoring the defaults. Field
 * initialisers give each test its own repository and server.
 */
package nu.brivotra.fjord

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import nu.brivotra.fjord.data.BookmarkEntity
import nu.brivotra.fjord.data.MessageEntity
import nu.brivotra.fjord.data.MessageStatus
import nu.brivotra.fjord.data.ServerEntity
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FjordRepositoryTest {
    private val repository = repositoryOnEmptyDatabase()
    private val server = MockWebServer()

    @After
    fun tearDown() = server.shutdown()

    /**
     * A null text stands for a message not yet decrypted; every other field is fixed.
     */
    private fun message(id: Int, chatId: String, text: String?, timestamp: Long) = MessageEntity(
        id = id, chatId = chatId, senderId = 2, senderName = "Ana", ciphertext = "c2lmcmE=",
        decryptedText = text, timestamp = timestamp, isMine = false, status = MessageStatus.SENT
    )

    @Test
    fun serversKeepExactlyOneSelectedAndFlowsFollowEachWrite() = runBlocking {
        // Unlimited capacity, so the collector never suspends and no emission is dropped.
        val emitted = Channel<List<ServerEntity>>(Channel.UNLIMITED)
        val watcher = launch(Dispatchers.IO) { repository.allServers.collect { emitted.send(it) } }
        // Skips intermediate emissions until one matches the expected names; five seconds without
        // a match fails the test.
        suspend fun emittedNames(expected: List<String>) = withTimeout(5_000) {
            while (emitted.receive().map { it.name } != expected) Unit
        }
        suspend fun selectedIds() = repository.allServers.first().filter { it.isSelected }.map { it.id }
        // An empty database first emits an empty list.
        emittedNames(emptyList())

        repository.ensureDefaultServer()
        // The second call adds nothing: there is still only one default server.
        repository.ensureDefaultServer()
        emittedNames(listOf("Fjord Server"))
        val default = repository.selectedServer.first()!!
        // A createdAt one later than the default's puts A first, since servers list newest first;
        // saveServer returns the new id as a Long.
        val a = repository.saveServer(ServerEntity(name = "A", url = "a.example", isSelected = true, createdAt = default.createdAt + 1))
        emittedNames(listOf("A", "Fjord Server"))
        // Saving A as selected has cleared the default's flag.
        assertEquals(listOf(a.toInt()), selectedIds())

        repository.selectServer(default.id)
        assertEquals(listOf(default.id), selectedIds())
        assertEquals(default.id, repository.selectedServer.first()!!.id)

        // The first entry is A, the newest.
        repository.deleteServer(repository.allServers.first().first())
        emittedNames(listOf("Fjord Server"))
        // Cancelling ends the collector; otherwise runBlocking would wait for it forever.
        watcher.cancel()
    }

    @Test
    fun bookmarksComeNewestFirstAndCanBeDeleted() = runBlocking {
        // createdAt 1 and 2 fix the order, and the newer bookmark must come first.
        repository.saveBookmark(BookmarkEntity(serverId = 1, title = "Velho", url = "u1", category = "c", createdAt = 1))
        repository.saveBookmark(BookmarkEntity(serverId = 1, title = "Novo", url = "u2", category = "c", createdAt = 2))
        val bookmarks = repository.allBookmarks.first()
        assertEquals(listOf("Novo", "Velho"), bookmarks.map { it.title })

        repository.deleteBookmark(bookmarks.first())
        assertEquals(listOf("Velho"), repository.allBookmarks.first().map { it.title })
    }

    @Test
    fun pingFallsBackToGetAfter405AndLogsTheResult() = runBlocking {
        // A 405 to the HEAD makes the repository retry with GET, which answers 200.
        server.enqueue(MockResponse().setResponseCode(405))
        server.enqueue(MockResponse())
        val url = server.url("/").toString()

        val log = repository.pingServer(url)

        assertEquals(listOf("HEAD", "GET"), listOf(server.takeRequest().method, server.takeRequest().method))
        assertEquals(url, log.serverUrl)
        assertEquals(200, log.statusCode)
        assertTrue(log.isOnline && log.latencyMs >= 0 && log.errorMessage == null)
        // The stored log gets a database id; zeroing it makes it equal to the returned log.
        assertEquals(listOf(log), repository.uptimeLogs.first().map { it.copy(id = 0) })
    }

    @Test
    fun pingLogsErrorsAndOfflineServers() = runBlocking {
        // A 500 counts as offline, with latency -1 and the status in the error text.
        server.enqueue(MockResponse().setResponseCode(500))
        val failing = repository.pingServer(server.url("/").toString())
        assertEquals(500, failing.statusCode)
        assertFalse(failing.isOnline)
        assertEquals(-1L, failing.latencyMs)
        assertEquals("HTTP 500", failing.errorMessage)

        // With the server down the request fails outright, giving status -1 and an error message.
        server.shutdown()
        val unreachable = repository.pingServer(server.url("/").toString())
        assertEquals(-1, unreachable.statusCode)
        assertFalse(unreachable.isOnline)
        assertTrue(unreachable.errorMessage!!.isNotEmpty())

        assertEquals(2, repository.uptimeLogs.first().size)
        repository.clearUptimeLogs()
        assertEquals(0, repository.uptimeLogs.first().size)
    }

    @Test
    fun pingAddsHttpsToAUrlWithoutScheme() = runBlocking {
        // allowInsecureSsl = true lets the ping accept this self-signed localhost certificate.
        val certificate = HeldCertificate.Builder().addSubjectAlternativeName("localhost").build()
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false)
        server.enqueue(MockResponse())

        val log = repository.pingServer("localhost:${server.port}/", allowInsecureSsl = true)

        assertEquals("https://localhost:${server.port}/", log.serverUrl)
        assertTrue(log.isOnline)
    }

    @Test
    fun savedMessageBumpsItsConversationUntilRead() = runBlocking {
        repository.ensureConversation("c1", "Ana")
        repository.ensureConversation("c2", "Bruno", isGroup = true)
        // For an undecrypted message, the preview shows a fixed placeholder text.
        repository.saveMessage(message(0, "c1", null, 500))
        assertEquals("Arquivo Criptografado", repository.allConversations.first().first().lastMessage)
        repository.saveMessage(message(0, "c1", "Oi", 600))

        val conversation = repository.allConversations.first().first()
        // Each saved message raised unreadCount by one and moved the preview and time to the
        // newest message.
        assertEquals(listOf("c1", 600L, "Oi", 2), listOf(conversation.chatId, conversation.lastTimestamp, conversation.lastMessage, conversation.unreadCount))
        // A chat's messages come oldest first.
        assertEquals(listOf(null, "Oi"), repository.getMessagesForChat("c1").first().map { it.decryptedText })
        assertTrue(repository.getMessagesForChat("c2").first().isEmpty())
        assertEquals(2, repository.allMessages.first().size)

        repository.markAsRead("c1")
        assertEquals(0, repository.allConversations.first().single { it.chatId == "c1" }.unreadCount)
    }

    @Test
    fun missedMessagesAreTheConversationsWhoseLastMessageIsNotStored() = runBlocking {
        // Chat ids double as the server's numeric conversation ids.
        repository.ensureConversation("1", "Ana")
        repository.ensureConversation("2", "Bruno")
        repository.saveMessage(message(10, "1", "Oi", 1))
        server.enqueue(MockResponse().setBody("""[{"id":1,"lastMessage":{"id":10}},{"id":2,"lastMessage":{"id":20}}]"""))

        // The path of the server URL is kept in front of api/chat/conversations, and the cookie
        // string is sent as given.
        val unread = repository.checkMissedMessages(ServerEntity(name = "S", url = server.url("/base").toString()), "FORTAKEN=abc")

        // Conversation 1's last message id 10 is stored but 2's id 20 is not, so only 2 is missed
        // and its unread count is set to 1.
        assertEquals(listOf("2"), unread)
        val request = server.takeRequest()
        assertEquals("/base/api/chat/conversations", request.path)
        assertEquals("FORTAKEN=abc", request.getHeader("Cookie"))
        val counts = repository.allConversations.first().associate { it.chatId to it.unreadCount }
        assertEquals(mapOf("1" to 0, "2" to 1), counts)

        server.enqueue(MockResponse().setResponseCode(500))
        // A failing poll yields an empty list rather than an exception.
        assertEquals(emptyList<String>(), repository.checkMissedMessages(ServerEntity(name = "S", url = server.url("/").toString()), "abc"))
    }

    @Test
    fun clearAllDataEmptiesTheTablesAndRestoresTheDefaultServer() = runBlocking {
        repository.saveServer(ServerEntity(name = "A", url = "a.example", isSelected = true))
        repository.saveBookmark(BookmarkEntity(serverId = 1, title = "B", url = "u", category = "c"))
        repository.ensureConversation("c1", "Ana")
        repository.saveMessage(message(0, "c1", "Oi", 1))
        server.enqueue(MockResponse())
        repository.pingServer(server.url("/").toString())

        repository.clearAllData()

        assertEquals(listOf("Fjord Server"), repository.allServers.first().map { it.name })
        // The restored default server comes with one bookmark, in category Início.
        assertEquals(listOf("Início"), repository.allBookmarks.first().map { it.category })
        assertTrue(repository.uptimeLogs.first().isEmpty())
        assertTrue(repository.allConversations.first().isEmpty())
        assertTrue(repository.allMessages.first().isEmpty())
        // No unselected server remains: the restored default is the selected one.
        assertNull(repository.allServers.first().singleOrNull { !it.isSelected })
    }
}

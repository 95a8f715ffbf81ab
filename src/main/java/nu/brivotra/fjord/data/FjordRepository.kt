package nu.brivotra.fjord.data

import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request

class FjordRepository(private val fjordDao: FjordDao) {

    val allServers: Flow<List<ServerEntity>> = fjordDao.getAllServers()
    val selectedServer: Flow<ServerEntity?> = fjordDao.getSelectedServer()
    val allBookmarks: Flow<List<BookmarkEntity>> = fjordDao.getAllBookmarks()
    val uptimeLogs: Flow<List<UptimeLogEntity>> = fjordDao.getUptimeLogs()
    val allConversations: Flow<List<ConversationEntity>> = fjordDao.getAllConversations()
    val allMessages: Flow<List<MessageEntity>> = fjordDao.getAllMessages()

    // Cliente padrão com timeouts rápidos
    private val standardOkHttpClient = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(8, TimeUnit.SECONDS)
        .followRedirects(true)
        .build()

    // Cliente de escape que ignora certificações TLS expiradas ou autoassinadas
    private val unsafeOkHttpClient by lazy {
        try {
            val trustAllCerts = arrayOf<TrustManager>(object : X509TrustManager {
                override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {}
                override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {}
                override fun getAcceptedIssuers(): Array<X509Certificate> = arrayOf()
            })
            val sslContext = SSLContext.getInstance("SSL")
            sslContext.init(null, trustAllCerts, SecureRandom())

            OkHttpClient.Builder()
                .sslSocketFactory(sslContext.socketFactory, trustAllCerts[0] as X509TrustManager)
                .hostnameVerifier { _, _ -> true }
                .connectTimeout(8, TimeUnit.SECONDS)
                .readTimeout(8, TimeUnit.SECONDS)
                .followRedirects(true)
                .build()
        } catch (e: Exception) {
            standardOkHttpClient // Fallback se houver falha na criação dos certificados
        }
    }

    suspend fun ensureDefaultServer() = withContext(Dispatchers.IO) {
        val count = fjordDao.getServerCount()
        if (count == 0) {
            val newServer = ServerEntity(
                name = "Fjord Server",
                url = "https://home-server.example/",
                isSelected = true,
                allowInsecureSsl = false
            )
            val serverId = fjordDao.insertServer(newServer).toInt()

            val defaultBookmark = BookmarkEntity(
                serverId = serverId,
                url = "https://home-server.example/",
                title = "Início (Home)",
                category = "Início"
            )
            fjordDao.insertBookmark(defaultBookmark)
        }
    }

    suspend fun selectServer(serverId: Int) = withContext(Dispatchers.IO) {
        fjordDao.setSelectedServer(serverId)
    }

    suspend fun saveServer(server: ServerEntity) = withContext(Dispatchers.IO) {
        val id = fjordDao.insertServer(server)
        if (server.isSelected) {
            val finalId = if (server.id == 0) id.toInt() else server.id
            fjordDao.setSelectedServer(finalId)
        }
        id
    }

    suspend fun deleteServer(server: ServerEntity) = withContext(Dispatchers.IO) {
        fjordDao.deleteServer(server)
    }

    suspend fun saveBookmark(bookmark: BookmarkEntity) {
        withContext(Dispatchers.IO) {
            fjordDao.insertBookmark(bookmark)
        }
    }

    suspend fun deleteBookmark(bookmark: BookmarkEntity) = withContext(Dispatchers.IO) {
        fjordDao.deleteBookmark(bookmark)
    }

    suspend fun pingServer(targetUrl: String, allowInsecureSsl: Boolean = false): UptimeLogEntity = withContext(Dispatchers.IO) {
        val startTime = System.currentTimeMillis()
        val client = if (allowInsecureSsl) unsafeOkHttpClient else standardOkHttpClient

        try {
            var cleanUrl = targetUrl.trim()
            if (!cleanUrl.startsWith("http://") && !cleanUrl.startsWith("https://")) {
                cleanUrl = "https://$cleanUrl"
            }

            val request = Request.Builder()
                .url(cleanUrl)
                .head()
                .build()

            var response = client.newCall(request).execute()
            
            // Fallback para GET caso o HEAD seja bloqueado (Erro 405)
            if (response.code == 405) {
                response.close()
                val fallbackRequest = Request.Builder()
                    .url(cleanUrl)
                    .get()
                    .build()
                response = client.newCall(fallbackRequest).execute()
            }

            val endTime = System.currentTimeMillis()
            val latency = endTime - startTime

            val log = UptimeLogEntity(
                timestamp = System.currentTimeMillis(),
                serverUrl = cleanUrl,
                statusCode = response.code,
                isOnline = response.isSuccessful || response.code == 302,
                latencyMs = if (response.isSuccessful) latency else -1,
                errorMessage = if (response.isSuccessful) null else "HTTP ${response.code}"
            )
            response.close()
            fjordDao.insertUptimeLog(log)
            log
        } catch (e: Exception) {
            val errorLog = UptimeLogEntity(
                timestamp = System.currentTimeMillis(),
                serverUrl = targetUrl,
                statusCode = -1,
                isOnline = false,
                latencyMs = -1,
                errorMessage = e.message ?: "Unknown connection error"
            )
            fjordDao.insertUptimeLog(errorLog)
            errorLog
        }
    }

    suspend fun clearUptimeLogs() = withContext(Dispatchers.IO) {
        fjordDao.clearUptimeLogs()
    }

    suspend fun clearAllData() = withContext(Dispatchers.IO) {
        fjordDao.deleteAllServers()
        fjordDao.deleteAllBookmarks()
        fjordDao.clearUptimeLogs()
        fjordDao.deleteAllMessages()
        fjordDao.deleteAllConversations()
        ensureDefaultServer()
    }

    fun getMessagesForChat(chatId: String): Flow<List<MessageEntity>> {
        return fjordDao.getMessagesForChat(chatId)
    }

    suspend fun saveMessage(message: MessageEntity) = withContext(Dispatchers.IO) {
        fjordDao.insertMessage(message)
        // Atualiza o preview e a ordenação
        fjordDao.updateConversationLastMessage(
            chatId = message.chatId,
            lastMsg = message.decryptedText ?: "Arquivo Criptografado",
            ts = message.timestamp
        )
    }

    suspend fun markAsRead(chatId: String) = withContext(Dispatchers.IO) {
        fjordDao.markAsRead(chatId)
    }

    suspend fun ensureConversation(chatId: String, name: String, isGroup: Boolean = false) = withContext(Dispatchers.IO) {
        fjordDao.insertConversation(
            ConversationEntity(
                chatId = chatId,
                name = name,
                isGroup = isGroup
            )
        )
    }
    suspend fun checkMissedMessages(server: ServerEntity, token: String): List<String> = withContext(Dispatchers.IO) {
        val client = if (server.allowInsecureSsl) unsafeOkHttpClient else standardOkHttpClient
        val newUnreadChats = mutableListOf<String>()

        try {
            var baseUrl = server.url.trim()
            if (!baseUrl.endsWith("/")) baseUrl += "/"
            val apiUrl = "${baseUrl}api/chat/conversations"

            val requestBuilder = Request.Builder()
                .url(apiUrl)
                .get()
                .header("User-Agent", "FjordAndroidApp/1.0 (Xiaomi)")

            if (token.isNotEmpty()) {
                val cleanToken = token.trim().let {
                    if (it.startsWith("FORTAKEN=")) it.removePrefix("FORTAKEN=") else it
                }
                requestBuilder.header("Cookie", "FORTAKEN=$cleanToken")
            }

            val response = client.newCall(requestBuilder.build()).execute()
            if (response.isSuccessful) {
                val bodyStr = response.body?.string() ?: "[]"
                val json = Json { ignoreUnknownKeys = true; coerceInputValues = true }
                val serverChats = json.decodeFromString<List<nu.brivotra.fjord.NotificationConversation>>(bodyStr)

                val localMessages = fjordDao.getAllMessagesList().map { it.id.toString() }.toSet()

                // Marca como não lidas as conversas cuja última mensagem não existe localmente
                for (chat in serverChats) {
                    val serverMsgId = chat.lastMessage?.id?.toString()
                    if (serverMsgId != null && serverMsgId !in localMessages) {
                        if (!newUnreadChats.contains(chat.id.toString())) {
                            newUnreadChats.add(chat.id.toString())
                            fjordDao.markAsUnread(chat.id.toString(), true)
                        }
                    } else {
                        fjordDao.markAsUnread(chat.id.toString(), false)
                    }
                }
            }
            response.close()
        } catch (e: Exception) {
            // Silencioso
        }
        newUnreadChats
    }
}

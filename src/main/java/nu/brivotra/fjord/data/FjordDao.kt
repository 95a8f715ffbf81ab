/*
 * Data access for the app's six tables. Writes are suspend calls, and list reads come back as
 * Flows that emit again after each write, with Sync and List variants for one-off reads. Server
 * selection is a flag on each row. setSelectedServer builds on the two lower-level flag updates,
 * so one call leaves one selected row.
 */
package nu.brivotra.fjord.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first

interface FjordDao {
    suspend fun insertServer(server: ServerEntity): Long
    suspend fun insertBookmark(bookmark: BookmarkEntity): Long
    suspend fun insertUptimeLog(log: UptimeLogEntity)
    /**
     * A contact whose serverId is already stored replaces the old row, as FjordDaoTest shows.
     */
    suspend fun insertContacts(contacts: List<ContactEntity>)
    suspend fun insertConversation(conversation: ConversationEntity)
    suspend fun insertMessage(message: MessageEntity): Long

    suspend fun deleteServer(server: ServerEntity)
    suspend fun deleteBookmark(bookmark: BookmarkEntity)
    suspend fun updateServer(server: ServerEntity)

    /** Leaves exactly this server selected; FjordDao_Impl runs it in one transaction. */
    suspend fun setSelectedServer(serverId: Int) {
        // Clearing must come first; the other order would wipe the flag just set.
        clearSelectedServer()
        updateSelectedFlag(serverId)
    }

    fun getAllServers(): Flow<List<ServerEntity>>
    fun getSelectedServer(): Flow<ServerEntity?>
    suspend fun getSelectedServerSync(): ServerEntity?
    suspend fun getServerCount(): Int
    fun getAllBookmarks(): Flow<List<BookmarkEntity>>
    fun getUptimeLogs(): Flow<List<UptimeLogEntity>>
    suspend fun getContactById(serverId: Int): ContactEntity?
    fun getAllConversations(): Flow<List<ConversationEntity>>
    fun getAllMessages(): Flow<List<MessageEntity>>
    /** One read of what getAllMessages emits, oldest first. */
    suspend fun getAllMessagesList(): List<MessageEntity> = getAllMessages().first()
    fun getMessagesForChat(chatId: String): Flow<List<MessageEntity>>

    suspend fun clearSelectedServer()
    suspend fun updateSelectedFlag(serverId: Int)
    suspend fun clearUptimeLogs()
    suspend fun deleteAllServers()
    suspend fun deleteAllBookmarks()
    suspend fun updateConversationLastMessage(chatId: String, lastMsg: String, ts: Long)
    suspend fun markAsRead(chatId: String)
    suspend fun markAsUnread(chatId: String, unread: Boolean)
    suspend fun deleteAllConversations()
    suspend fun deleteAllMessages()
}

package nu.brivotra.fjord.data

/**
 * A new conversation has no message yet: empty preview, time 0 and nothing unread.
 */
data class ConversationEntity(
    val chatId: String,
    val name: String,
    val lastMessage: String = "",
    val lastTimestamp: Long = 0L,
    val unreadCount: Int = 0,
    val isGroup: Boolean,
    val avatarUrl: String = ""
)

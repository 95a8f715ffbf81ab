/*
 * decryptedText is null when only the ciphertext is held; a conversation then shows a fixed
 * placeholder as its preview.
 */
package nu.brivotra.fjord.data

enum class MessageStatus { SENDING, SENT, ERROR }

data class MessageEntity(
    val id: Int = 0,
    val chatId: String,
    val senderId: Int,
    val senderName: String,
    val ciphertext: String,
    val decryptedText: String?,
    val timestamp: Long,
    val isMine: Boolean,
    val status: MessageStatus
)

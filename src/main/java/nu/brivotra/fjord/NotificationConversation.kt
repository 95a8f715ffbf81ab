/*
 * Decoded by kotlinx.serialization; the null default lets entries without a last message still
 * decode.
 */
package nu.brivotra.fjord

import kotlinx.serialization.Serializable

/**
 * One entry of the server's `api/chat/conversations` list, with just what checkMissedMessages
 * reads.
 */
@Serializable
data class NotificationConversation(
    val id: Int,
    val lastMessage: LastMessage? = null
) {
    @Serializable
    data class LastMessage(val id: Int)
}

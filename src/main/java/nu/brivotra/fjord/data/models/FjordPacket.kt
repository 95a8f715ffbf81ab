/*
 * Models packet kinds as a sealed, serializable hierarchy of direct chat, group message and ping,
 * each with a type string defaulting to its kind.
 */
package nu.brivotra.fjord.data.models

import kotlinx.serialization.Serializable

@Serializable
sealed class FjordPacket {

    @Serializable
    data class ChatMessage(
        val type: String = "chat",
        val from: Int,
        val to: Int,
        val ciphertext: String,
        val clientId: String,
        val timestamp: Long
    ) : FjordPacket()

    @Serializable
    data class GroupMessage(
        val type: String = "group_message",
        val from: Int,
        val group_id: Int,
        val ciphertext: String,
        val msg_id: String,
        val timestamp: Long
    ) : FjordPacket()

    @Serializable
    data class Ping(
        val type: String = "ping"
    ) : FjordPacket()
}

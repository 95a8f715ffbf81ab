/*
 * Row of contacts; serverId is the key, so resending one replaces it.
 */
package nu.brivotra.fjord.data

data class ContactEntity(
    val serverId: Int,
    val name: String,
    val avatarUrl: String,
    val lastSeen: Long
)

/*
 * Holds one server's connection settings and last sync time as an immutable value; createdAt takes
 * the current clock time when not passed.
 */
package nu.brivotra.fjord.data

data class ServerEntity(
    val id: Int = 0,
    val name: String,
    val url: String,
    val isSelected: Boolean = false,
    val allowInsecureSsl: Boolean = false,
    val customUserAgent: String = "",
    val sharedSecretHex: String = "",
    val lastSyncTimestamp: Long = 0L, // Último contato conhecido com servidor
    val createdAt: Long = System.currentTimeMillis()
)

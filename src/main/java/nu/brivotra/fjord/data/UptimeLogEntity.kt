/*
 * Records one check of a server URL: status, latency, online flag and optional error, timestamped
 * at construction.
 */
package nu.brivotra.fjord.data

data class UptimeLogEntity(
    val id: Int = 0,
    val serverUrl: String,
    val statusCode: Int,
    val latencyMs: Long,
    val isOnline: Boolean,
    val errorMessage: String? = null,
    val timestamp: Long = System.currentTimeMillis()
)

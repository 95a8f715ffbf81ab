package nu.brivotra.fjord.data

/**
 * Unless passed, createdAt is the construction time.
 */
data class BookmarkEntity(
    val id: Int = 0,
    val serverId: Int,
    val title: String,
    val url: String,
    val category: String,
    val createdAt: Long = System.currentTimeMillis()
)

/*
 * Declares the six tables that Room opens at schema version 1, and wires the invalidation tracker
 * that lets FjordDao Flows emit again after writes. Room calls the open delegate when the file is
 * opened: createAllTables on a fresh file, onOpen every time. clearAllTables, dropAllTables and
 * the tracker all walk the same TABLES list, so a new table must be added there as well as in
 * createAllTables.
 */
package nu.brivotra.fjord.data

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

/** The schema of FjordDatabase, in the shape of Room's generated implementation. */
class FjordDatabase_Impl : FjordDatabase() {
  /**
   * Lazy, so FjordDao_Impl is built only on the first fjordDao() call and then shared.
   */
  private val _fjordDao: Lazy<FjordDao> = lazy {
    FjordDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(1, IDENTITY_HASH, IDENTITY_HASH) {
      public override fun createAllTables(connection: SQLiteConnection) {
        // Boolean fields are INTEGER columns; across all six tables only uptime_logs.errorMessage
        // and messages.decryptedText may hold NULL.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `servers` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `url` TEXT NOT NULL, `isSelected` INTEGER NOT NULL, `allowInsecureSsl` INTEGER NOT NULL, `customUserAgent` TEXT NOT NULL, `sharedSecretHex` TEXT NOT NULL, `lastSyncTimestamp` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `bookmarks` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `serverId` INTEGER NOT NULL, `title` TEXT NOT NULL, `url` TEXT NOT NULL, `category` TEXT NOT NULL, `createdAt` INTEGER NOT NULL)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `uptime_logs` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `serverUrl` TEXT NOT NULL, `statusCode` INTEGER NOT NULL, `latencyMs` INTEGER NOT NULL, `isOnline` INTEGER NOT NULL, `errorMessage` TEXT, `timestamp` INTEGER NOT NULL)")
        // contacts and conversations have no autoincrement id: serverId and chatId are their keys,
        // so a row with an existing key targets the same record.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `contacts` (`serverId` INTEGER NOT NULL, `name` TEXT NOT NULL, `avatarUrl` TEXT NOT NULL, `lastSeen` INTEGER NOT NULL, PRIMARY KEY(`serverId`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `conversations` (`chatId` TEXT NOT NULL, `name` TEXT NOT NULL, `lastMessage` TEXT NOT NULL, `lastTimestamp` INTEGER NOT NULL, `unreadCount` INTEGER NOT NULL, `isGroup` INTEGER NOT NULL, `avatarUrl` TEXT NOT NULL, PRIMARY KEY(`chatId`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `messages` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `chatId` TEXT NOT NULL, `senderId` INTEGER NOT NULL, `senderName` TEXT NOT NULL, `ciphertext` TEXT NOT NULL, `decryptedText` TEXT, `timestamp` INTEGER NOT NULL, `isMine` INTEGER NOT NULL, `status` TEXT NOT NULL)")
      }

      public override fun dropAllTables(connection: SQLiteConnection) {
        for (_table in TABLES) {
          connection.execSQL("DROP TABLE IF EXISTS `$_table`")
        }
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        // Starts the invalidation tracker on this connection; the FjordDao Flows rely on it to
        // emit after inserts.
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        // Accepts whatever schema is found on disk without comparing it to the tables above.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    // No shadow tables or views; all six tables are watched.
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, *TABLES)
  }

  public override fun clearAllTables() {
    // false: no foreign keys are declared, so none need to be switched off while clearing.
    super.performClear(false, *TABLES)
  }

  public override fun fjordDao(): FjordDao = _fjordDao.value

  private companion object {
    const val IDENTITY_HASH: String = "fjord-schema-1"
    val TABLES: Array<String> = arrayOf("servers", "bookmarks", "uptime_logs", "contacts", "conversations", "messages")
  }
}

/*
 * Stores and reads servers, bookmarks, uptime logs, contacts, conversations and messages in SQLite
 * through Room. Writes go either through the adapter objects held in fields, which bind each
 * entity's fields as statement parameters, or through hand-written UPDATE and DELETE statements,
 * and every write except setSelectedServer runs through performSuspending as a read-write call
 * inside a transaction. One-shot reads run read-only without a transaction, while list reads
 * return Flows from createFlow that re-run their query whenever Room reports a change to the named
 * table. Booleans travel as 1 and 0, and MessageStatus as its constant name, mapped both ways by
 * the two private helpers at the end.
 */
package nu.brivotra.fjord.data

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Wraps one RoomDatabase; each adapter field below is built once with the instance and reused by
 * every call that needs it, while the query methods prepare a new statement on each run.
 */
@Suppress("UNCHECKED_CAST")
class FjordDao_Impl(
  private val db: RoomDatabase,
) : FjordDao {
  /**
   * Turns a ServerEntity into one row of servers. The SQL names all nine columns in order and bind
   * fills parameters 1 to 9 to match, so adding a column means changing both places together.
   */
  private val insertAdapterOfServerEntity: EntityInsertAdapter<ServerEntity> = object : EntityInsertAdapter<ServerEntity>() {
    // nullif(?, 0) stores NULL when the id is 0, so a new server's id is left to SQLite to assign;
    // any other id is written as given. OR ABORT makes a clash with an existing key fail the
    // insert with an error instead of overwriting the row.
    protected override fun createQuery(): String = "INSERT OR ABORT INTO `servers` (`id`,`name`,`url`,`isSelected`,`allowInsecureSsl`,`customUserAgent`,`sharedSecretHex`,`lastSyncTimestamp`,`createdAt`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: ServerEntity) {
      statement.bindLong(1, entity.id.toLong())
      statement.bindText(2, entity.name)
      statement.bindText(3, entity.url)
      // The Boolean flags are stored as integers, true as 1 and false as 0; the readers below map
      // any non-zero value back to true.
      val _tmp: Int = if (entity.isSelected) 1 else 0
      statement.bindLong(4, _tmp.toLong())
      val _tmp_1: Int = if (entity.allowInsecureSsl) 1 else 0
      statement.bindLong(5, _tmp_1.toLong())
      // customUserAgent and sharedSecretHex are bound with bindText and have no null branch, so
      // both are always written as text.
      statement.bindText(6, entity.customUserAgent)
      statement.bindText(7, entity.sharedSecretHex)
      statement.bindLong(8, entity.lastSyncTimestamp)
      statement.bindLong(9, entity.createdAt)
    }
  }

  /**
   * Builds bookmark rows the same way as servers: an id of 0 becomes NULL for a fresh key, an
   * existing id aborts the insert, and serverId is bound as a plain integer in parameter 2.
   */
  private val insertAdapterOfBookmarkEntity: EntityInsertAdapter<BookmarkEntity> = object : EntityInsertAdapter<BookmarkEntity>() {
    protected override fun createQuery(): String = "INSERT OR ABORT INTO `bookmarks` (`id`,`serverId`,`title`,`url`,`category`,`createdAt`) VALUES (nullif(?, 0),?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: BookmarkEntity) {
      statement.bindLong(1, entity.id.toLong())
      statement.bindLong(2, entity.serverId.toLong())
      statement.bindText(3, entity.title)
      statement.bindText(4, entity.url)
      statement.bindText(5, entity.category)
      statement.bindLong(6, entity.createdAt)
    }
  }

  /**
   * Writes one uptime check result; unlike servers, bookmarks and messages, its caller discards
   * the new row id.
   */
  private val insertAdapterOfUptimeLogEntity: EntityInsertAdapter<UptimeLogEntity> = object : EntityInsertAdapter<UptimeLogEntity>() {
    protected override fun createQuery(): String = "INSERT OR ABORT INTO `uptime_logs` (`id`,`serverUrl`,`statusCode`,`latencyMs`,`isOnline`,`errorMessage`,`timestamp`) VALUES (nullif(?, 0),?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: UptimeLogEntity) {
      statement.bindLong(1, entity.id.toLong())
      statement.bindText(2, entity.serverUrl)
      statement.bindLong(3, entity.statusCode.toLong())
      statement.bindLong(4, entity.latencyMs)
      val _tmp: Int = if (entity.isOnline) 1 else 0
      statement.bindLong(5, _tmp.toLong())
      // errorMessage is the one nullable column in this table: a null becomes SQL NULL through
      // bindNull, which getUptimeLogs reads back as null through its isNull check.
      val _tmpErrorMessage: String? = entity.errorMessage
      if (_tmpErrorMessage == null) {
        statement.bindNull(6)
      } else {
        statement.bindText(6, _tmpErrorMessage)
      }
      statement.bindLong(7, entity.timestamp)
    }
  }

  private val insertAdapterOfContactEntity: EntityInsertAdapter<ContactEntity> = object : EntityInsertAdapter<ContactEntity>() {
    // Contacts have no nullif on their first column, so serverId is always written as given. OR
    // REPLACE means a row that clashes with an existing row's key deletes that row and takes its
    // place, so writing the same contact twice leaves one row holding the newer values instead of
    // failing.
    protected override fun createQuery(): String = "INSERT OR REPLACE INTO `contacts` (`serverId`,`name`,`avatarUrl`,`lastSeen`) VALUES (?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: ContactEntity) {
      statement.bindLong(1, entity.serverId.toLong())
      statement.bindText(2, entity.name)
      statement.bindText(3, entity.avatarUrl)
      statement.bindLong(4, entity.lastSeen)
    }
  }

  private val insertAdapterOfConversationEntity: EntityInsertAdapter<ConversationEntity> = object : EntityInsertAdapter<ConversationEntity>() {
    // Conversation rows are written whole; with OR REPLACE, re-inserting a row that clashes on a
    // key replaces all seven columns, unreadCount included, with the values passed in, so a count
    // built up by updateConversationLastMessage is overwritten.
    protected override fun createQuery(): String = "INSERT OR REPLACE INTO `conversations` (`chatId`,`name`,`lastMessage`,`lastTimestamp`,`unreadCount`,`isGroup`,`avatarUrl`) VALUES (?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: ConversationEntity) {
      statement.bindText(1, entity.chatId)
      statement.bindText(2, entity.name)
      statement.bindText(3, entity.lastMessage)
      statement.bindLong(4, entity.lastTimestamp)
      statement.bindLong(5, entity.unreadCount.toLong())
      val _tmp: Int = if (entity.isGroup) 1 else 0
      statement.bindLong(6, _tmp.toLong())
      statement.bindText(7, entity.avatarUrl)
    }
  }

  private val insertAdapterOfMessageEntity: EntityInsertAdapter<MessageEntity> = object : EntityInsertAdapter<MessageEntity>() {
    // Messages combine both rules: an id of 0 is bound as NULL so SQLite assigns a new id, while a
    // non-zero id that already exists replaces that message row.
    protected override fun createQuery(): String = "INSERT OR REPLACE INTO `messages` (`id`,`chatId`,`senderId`,`senderName`,`ciphertext`,`decryptedText`,`timestamp`,`isMine`,`status`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: MessageEntity) {
      statement.bindLong(1, entity.id.toLong())
      statement.bindText(2, entity.chatId)
      statement.bindLong(3, entity.senderId.toLong())
      statement.bindText(4, entity.senderName)
      statement.bindText(5, entity.ciphertext)
      // decryptedText is nullable and is written as SQL NULL when absent; ciphertext above has no
      // null branch.
      val _tmpDecryptedText: String? = entity.decryptedText
      if (_tmpDecryptedText == null) {
        statement.bindNull(6)
      } else {
        statement.bindText(6, _tmpDecryptedText)
      }
      statement.bindLong(7, entity.timestamp)
      val _tmp: Int = if (entity.isMine) 1 else 0
      statement.bindLong(8, _tmp.toLong())
      // status is stored as the constant's name, such as SENT; the read side must find the same
      // spelling or __MessageStatus_stringToEnum throws.
      statement.bindText(9, __MessageStatus_enumToString(entity.status))
    }
  }

  /**
   * Deletes match on id alone, so every other field of the passed entity is ignored. An id with no
   * matching row deletes nothing and raises no error.
   */
  private val deleteAdapterOfServerEntity: EntityDeleteOrUpdateAdapter<ServerEntity> = object : EntityDeleteOrUpdateAdapter<ServerEntity>() {
    protected override fun createQuery(): String = "DELETE FROM `servers` WHERE `id` = ?"

    protected override fun bind(statement: SQLiteStatement, entity: ServerEntity) {
      statement.bindLong(1, entity.id.toLong())
    }
  }

  private val deleteAdapterOfBookmarkEntity: EntityDeleteOrUpdateAdapter<BookmarkEntity> = object : EntityDeleteOrUpdateAdapter<BookmarkEntity>() {
    protected override fun createQuery(): String = "DELETE FROM `bookmarks` WHERE `id` = ?"

    protected override fun bind(statement: SQLiteStatement, entity: BookmarkEntity) {
      statement.bindLong(1, entity.id.toLong())
    }
  }

  private val updateAdapterOfServerEntity: EntityDeleteOrUpdateAdapter<ServerEntity> = object : EntityDeleteOrUpdateAdapter<ServerEntity>() {
    // Rewrites every column of the server row whose id equals the entity's id. The id appears
    // twice, as parameter 1 in SET and parameter 10 in WHERE, and both take entity.id, so the key
    // itself never changes through this adapter. OR ABORT turns a constraint clash into an error,
    // and a missing id updates zero rows.
    protected override fun createQuery(): String = "UPDATE OR ABORT `servers` SET `id` = ?,`name` = ?,`url` = ?,`isSelected` = ?,`allowInsecureSsl` = ?,`customUserAgent` = ?,`sharedSecretHex` = ?,`lastSyncTimestamp` = ?,`createdAt` = ? WHERE `id` = ?"

    protected override fun bind(statement: SQLiteStatement, entity: ServerEntity) {
      statement.bindLong(1, entity.id.toLong())
      statement.bindText(2, entity.name)
      statement.bindText(3, entity.url)
      val _tmp: Int = if (entity.isSelected) 1 else 0
      statement.bindLong(4, _tmp.toLong())
      val _tmp_1: Int = if (entity.allowInsecureSsl) 1 else 0
      statement.bindLong(5, _tmp_1.toLong())
      statement.bindText(6, entity.customUserAgent)
      statement.bindText(7, entity.sharedSecretHex)
      statement.bindLong(8, entity.lastSyncTimestamp)
      statement.bindLong(9, entity.createdAt)
      statement.bindLong(10, entity.id.toLong())
    }
  }

  /**
   * Returns the row id SQLite reports for the insert, which is the newly assigned id when
   * server.id was 0. The false, true arguments mark the call as a write run inside a transaction.
   */
  public override suspend fun insertServer(server: ServerEntity): Long = performSuspending(db, false, true) { _connection ->
    val _result: Long = insertAdapterOfServerEntity.insertAndReturnId(_connection, server)
    _result
  }

  public override suspend fun insertBookmark(bookmark: BookmarkEntity): Long = performSuspending(db, false, true) { _connection ->
    val _result: Long = insertAdapterOfBookmarkEntity.insertAndReturnId(_connection, bookmark)
    _result
  }

  /**
   * Writes a single log row; no id is returned, so the assigned key is not known to the caller
   * from here.
   */
  public override suspend fun insertUptimeLog(log: UptimeLogEntity): Unit = performSuspending(db, false, true) { _connection ->
    insertAdapterOfUptimeLogEntity.insert(_connection, log)
  }

  /**
   * Writes one row per list element under OR REPLACE, all in one transaction; an empty list writes
   * nothing, and an error partway through rolls back the rows already written in this call.
   */
  public override suspend fun insertContacts(contacts: List<ContactEntity>): Unit = performSuspending(db, false, true) { _connection ->
    insertAdapterOfContactEntity.insert(_connection, contacts)
  }

  /**
   * Writes or replaces one conversation row; see its adapter for what a replace overwrites.
   */
  public override suspend fun insertConversation(conversation: ConversationEntity): Unit = performSuspending(db, false, true) { _connection ->
    insertAdapterOfConversationEntity.insert(_connection, conversation)
  }

  /**
   * Returns the id of the inserted or replacing row; for a message passed with id 0 this is the id
   * SQLite just assigned.
   */
  public override suspend fun insertMessage(message: MessageEntity): Long = performSuspending(db, false, true) { _connection ->
    val _result: Long = insertAdapterOfMessageEntity.insertAndReturnId(_connection, message)
    _result
  }

  /**
   * Deletes by id only, through the delete adapter.
   */
  public override suspend fun deleteServer(server: ServerEntity): Unit = performSuspending(db, false, true) { _connection ->
    deleteAdapterOfServerEntity.handle(_connection, server)
  }

  public override suspend fun deleteBookmark(bookmark: BookmarkEntity): Unit = performSuspending(db, false, true) { _connection ->
    deleteAdapterOfBookmarkEntity.handle(_connection, bookmark)
  }

  /**
   * Overwrites all server columns by id; the update adapter binds the same id in SET and WHERE, so
   * the key stays the same.
   */
  public override suspend fun updateServer(server: ServerEntity): Unit = performSuspending(db, false, true) { _connection ->
    updateAdapterOfServerEntity.handle(_connection, server)
  }

  // Runs the interface's default implementation inside a single transaction.
  public override suspend fun setSelectedServer(serverId: Int) {
    // If any statement issued inside the default implementation fails, the whole transaction rolls
    // back and none of its changes to servers remain.
    return performInTransactionSuspending(db) {
      super@FjordDao_Impl.setSelectedServer(serverId)
    }
  }

  /**
   * Emits every server, newest createdAt first.
   */
  public override fun getAllServers(): Flow<List<ServerEntity>> {
    val _sql: String = "SELECT * FROM servers ORDER BY createdAt DESC"
    // The table array tells createFlow to re-run the query and emit a fresh list after each
    // committed change to servers, such as an insert, a delete or an isSelected update; the false
    // argument runs the query itself without a transaction.
    return createFlow(db, false, arrayOf("servers")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // SELECT * leaves column order to the table definition, so each column's position is
        // looked up by name once per run; getColumnIndexOrThrow fails the query if a column is
        // missing.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfUrl: Int = getColumnIndexOrThrow(_stmt, "url")
        val _columnIndexOfIsSelected: Int = getColumnIndexOrThrow(_stmt, "isSelected")
        val _columnIndexOfAllowInsecureSsl: Int = getColumnIndexOrThrow(_stmt, "allowInsecureSsl")
        val _columnIndexOfCustomUserAgent: Int = getColumnIndexOrThrow(_stmt, "customUserAgent")
        val _columnIndexOfSharedSecretHex: Int = getColumnIndexOrThrow(_stmt, "sharedSecretHex")
        val _columnIndexOfLastSyncTimestamp: Int = getColumnIndexOrThrow(_stmt, "lastSyncTimestamp")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<ServerEntity> = mutableListOf()
        // Each step() moves to the next row and returns false after the last, so an empty table
        // yields an empty list rather than null.
        while (_stmt.step()) {
          val _item: ServerEntity
          val _tmpId: Int
          // Integer columns come back as Long and are narrowed with toInt() to fit the entity's
          // Int fields.
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpUrl: String
          _tmpUrl = _stmt.getText(_columnIndexOfUrl)
          val _tmpIsSelected: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsSelected).toInt()
          _tmpIsSelected = _tmp != 0
          val _tmpAllowInsecureSsl: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfAllowInsecureSsl).toInt()
          _tmpAllowInsecureSsl = _tmp_1 != 0
          val _tmpCustomUserAgent: String
          _tmpCustomUserAgent = _stmt.getText(_columnIndexOfCustomUserAgent)
          val _tmpSharedSecretHex: String
          _tmpSharedSecretHex = _stmt.getText(_columnIndexOfSharedSecretHex)
          val _tmpLastSyncTimestamp: Long
          _tmpLastSyncTimestamp = _stmt.getLong(_columnIndexOfLastSyncTimestamp)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _item = ServerEntity(_tmpId,_tmpName,_tmpUrl,_tmpIsSelected,_tmpAllowInsecureSsl,_tmpCustomUserAgent,_tmpSharedSecretHex,_tmpLastSyncTimestamp,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally releases the prepared statement even when a getter or constructor
        // throws partway through a row.
        _stmt.close()
      }
    }
  }

  public override fun getSelectedServer(): Flow<ServerEntity?> {
    // Emits the server whose isSelected is 1, or null when none is, after each change to servers.
    // With LIMIT 1 and no ORDER BY, when more than one row is flagged the one returned is
    // whichever SQLite yields first.
    val _sql: String = "SELECT * FROM servers WHERE isSelected = 1 LIMIT 1"
    return createFlow(db, false, arrayOf("servers")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfUrl: Int = getColumnIndexOrThrow(_stmt, "url")
        val _columnIndexOfIsSelected: Int = getColumnIndexOrThrow(_stmt, "isSelected")
        val _columnIndexOfAllowInsecureSsl: Int = getColumnIndexOrThrow(_stmt, "allowInsecureSsl")
        val _columnIndexOfCustomUserAgent: Int = getColumnIndexOrThrow(_stmt, "customUserAgent")
        val _columnIndexOfSharedSecretHex: Int = getColumnIndexOrThrow(_stmt, "sharedSecretHex")
        val _columnIndexOfLastSyncTimestamp: Int = getColumnIndexOrThrow(_stmt, "lastSyncTimestamp")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        // step() is called once: true means a row exists and is mapped, false leaves the result
        // null.
        val _result: ServerEntity?
        if (_stmt.step()) {
          val _tmpId: Int
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpUrl: String
          _tmpUrl = _stmt.getText(_columnIndexOfUrl)
          val _tmpIsSelected: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsSelected).toInt()
          _tmpIsSelected = _tmp != 0
          val _tmpAllowInsecureSsl: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfAllowInsecureSsl).toInt()
          _tmpAllowInsecureSsl = _tmp_1 != 0
          val _tmpCustomUserAgent: String
          _tmpCustomUserAgent = _stmt.getText(_columnIndexOfCustomUserAgent)
          val _tmpSharedSecretHex: String
          _tmpSharedSecretHex = _stmt.getText(_columnIndexOfSharedSecretHex)
          val _tmpLastSyncTimestamp: Long
          _tmpLastSyncTimestamp = _stmt.getLong(_columnIndexOfLastSyncTimestamp)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _result = ServerEntity(_tmpId,_tmpName,_tmpUrl,_tmpIsSelected,_tmpAllowInsecureSsl,_tmpCustomUserAgent,_tmpSharedSecretHex,_tmpLastSyncTimestamp,_tmpCreatedAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the same row as getSelectedServer, but only once at call time, without observing later
   * changes.
   */
  public override suspend fun getSelectedServerSync(): ServerEntity? {
    val _sql: String = "SELECT * FROM servers WHERE isSelected = 1 LIMIT 1"
    // The true, false arguments mark this as a read-only call made outside a transaction.
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfUrl: Int = getColumnIndexOrThrow(_stmt, "url")
        val _columnIndexOfIsSelected: Int = getColumnIndexOrThrow(_stmt, "isSelected")
        val _columnIndexOfAllowInsecureSsl: Int = getColumnIndexOrThrow(_stmt, "allowInsecureSsl")
        val _columnIndexOfCustomUserAgent: Int = getColumnIndexOrThrow(_stmt, "customUserAgent")
        val _columnIndexOfSharedSecretHex: Int = getColumnIndexOrThrow(_stmt, "sharedSecretHex")
        val _columnIndexOfLastSyncTimestamp: Int = getColumnIndexOrThrow(_stmt, "lastSyncTimestamp")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: ServerEntity?
        if (_stmt.step()) {
          val _tmpId: Int
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpUrl: String
          _tmpUrl = _stmt.getText(_columnIndexOfUrl)
          val _tmpIsSelected: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsSelected).toInt()
          _tmpIsSelected = _tmp != 0
          val _tmpAllowInsecureSsl: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfAllowInsecureSsl).toInt()
          _tmpAllowInsecureSsl = _tmp_1 != 0
          val _tmpCustomUserAgent: String
          _tmpCustomUserAgent = _stmt.getText(_columnIndexOfCustomUserAgent)
          val _tmpSharedSecretHex: String
          _tmpSharedSecretHex = _stmt.getText(_columnIndexOfSharedSecretHex)
          val _tmpLastSyncTimestamp: Long
          _tmpLastSyncTimestamp = _stmt.getLong(_columnIndexOfLastSyncTimestamp)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _result = ServerEntity(_tmpId,_tmpName,_tmpUrl,_tmpIsSelected,_tmpAllowInsecureSsl,_tmpCustomUserAgent,_tmpSharedSecretHex,_tmpLastSyncTimestamp,_tmpCreatedAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getServerCount(): Int {
    val _sql: String = "SELECT COUNT(*) FROM servers"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        // COUNT(*) yields exactly one row even on an empty table, where it reads 0, so the first
        // column of that row is the count.
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          // Reached only if step() produces no row at all, in which case the count is reported as
          // 0.
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits all bookmarks newest createdAt first after each change to bookmarks; rows for every
   * server are included, as the query has no serverId filter.
   */
  public override fun getAllBookmarks(): Flow<List<BookmarkEntity>> {
    val _sql: String = "SELECT * FROM bookmarks ORDER BY createdAt DESC"
    return createFlow(db, false, arrayOf("bookmarks")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfServerId: Int = getColumnIndexOrThrow(_stmt, "serverId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfUrl: Int = getColumnIndexOrThrow(_stmt, "url")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<BookmarkEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: BookmarkEntity
          val _tmpId: Int
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpServerId: Int
          _tmpServerId = _stmt.getLong(_columnIndexOfServerId).toInt()
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpUrl: String
          _tmpUrl = _stmt.getText(_columnIndexOfUrl)
          val _tmpCategory: String
          _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _item = BookmarkEntity(_tmpId,_tmpServerId,_tmpTitle,_tmpUrl,_tmpCategory,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun getUptimeLogs(): Flow<List<UptimeLogEntity>> {
    // Emits at most the 100 newest logs, largest timestamp first. Older rows stay in the table
    // until clearUptimeLogs deletes them; with 150 rows, the flow shows the 100 with the largest
    // timestamps and leaves out the other 50.
    val _sql: String = "SELECT * FROM uptime_logs ORDER BY timestamp DESC LIMIT 100"
    return createFlow(db, false, arrayOf("uptime_logs")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfServerUrl: Int = getColumnIndexOrThrow(_stmt, "serverUrl")
        val _columnIndexOfStatusCode: Int = getColumnIndexOrThrow(_stmt, "statusCode")
        val _columnIndexOfLatencyMs: Int = getColumnIndexOrThrow(_stmt, "latencyMs")
        val _columnIndexOfIsOnline: Int = getColumnIndexOrThrow(_stmt, "isOnline")
        val _columnIndexOfErrorMessage: Int = getColumnIndexOrThrow(_stmt, "errorMessage")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _result: MutableList<UptimeLogEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: UptimeLogEntity
          val _tmpId: Int
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpServerUrl: String
          _tmpServerUrl = _stmt.getText(_columnIndexOfServerUrl)
          val _tmpStatusCode: Int
          _tmpStatusCode = _stmt.getLong(_columnIndexOfStatusCode).toInt()
          val _tmpLatencyMs: Long
          _tmpLatencyMs = _stmt.getLong(_columnIndexOfLatencyMs)
          val _tmpIsOnline: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsOnline).toInt()
          _tmpIsOnline = _tmp != 0
          val _tmpErrorMessage: String?
          if (_stmt.isNull(_columnIndexOfErrorMessage)) {
            _tmpErrorMessage = null
          } else {
            _tmpErrorMessage = _stmt.getText(_columnIndexOfErrorMessage)
          }
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          _item = UptimeLogEntity(_tmpId,_tmpServerUrl,_tmpStatusCode,_tmpLatencyMs,_tmpIsOnline,_tmpErrorMessage,_tmpTimestamp)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Looks up one contact by its serverId column once, returning null when no row matches; LIMIT 1
   * stops after the first match.
   */
  public override suspend fun getContactById(serverId: Int): ContactEntity? {
    val _sql: String = "SELECT * FROM contacts WHERE serverId = ? LIMIT 1"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The single ? in the SQL is parameter 1, filled with serverId widened to Long.
        _stmt.bindLong(_argIndex, serverId.toLong())
        val _columnIndexOfServerId: Int = getColumnIndexOrThrow(_stmt, "serverId")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfAvatarUrl: Int = getColumnIndexOrThrow(_stmt, "avatarUrl")
        val _columnIndexOfLastSeen: Int = getColumnIndexOrThrow(_stmt, "lastSeen")
        val _result: ContactEntity?
        if (_stmt.step()) {
          val _tmpServerId: Int
          _tmpServerId = _stmt.getLong(_columnIndexOfServerId).toInt()
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpAvatarUrl: String
          _tmpAvatarUrl = _stmt.getText(_columnIndexOfAvatarUrl)
          val _tmpLastSeen: Long
          _tmpLastSeen = _stmt.getLong(_columnIndexOfLastSeen)
          _result = ContactEntity(_tmpServerId,_tmpName,_tmpAvatarUrl,_tmpLastSeen)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun getAllConversations(): Flow<List<ConversationEntity>> {
    // Emits conversations with the most recent lastTimestamp first; since
    // updateConversationLastMessage sets lastTimestamp, a chat that gets a new message moves up on
    // the next emission.
    val _sql: String = "SELECT * FROM conversations ORDER BY lastTimestamp DESC"
    return createFlow(db, false, arrayOf("conversations")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfChatId: Int = getColumnIndexOrThrow(_stmt, "chatId")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfLastMessage: Int = getColumnIndexOrThrow(_stmt, "lastMessage")
        val _columnIndexOfLastTimestamp: Int = getColumnIndexOrThrow(_stmt, "lastTimestamp")
        val _columnIndexOfUnreadCount: Int = getColumnIndexOrThrow(_stmt, "unreadCount")
        val _columnIndexOfIsGroup: Int = getColumnIndexOrThrow(_stmt, "isGroup")
        val _columnIndexOfAvatarUrl: Int = getColumnIndexOrThrow(_stmt, "avatarUrl")
        val _result: MutableList<ConversationEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ConversationEntity
          val _tmpChatId: String
          _tmpChatId = _stmt.getText(_columnIndexOfChatId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpLastMessage: String
          _tmpLastMessage = _stmt.getText(_columnIndexOfLastMessage)
          val _tmpLastTimestamp: Long
          _tmpLastTimestamp = _stmt.getLong(_columnIndexOfLastTimestamp)
          val _tmpUnreadCount: Int
          // unreadCount is the value kept by updateConversationLastMessage, markAsRead and
          // markAsUnread further down.
          _tmpUnreadCount = _stmt.getLong(_columnIndexOfUnreadCount).toInt()
          val _tmpIsGroup: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsGroup).toInt()
          _tmpIsGroup = _tmp != 0
          val _tmpAvatarUrl: String
          _tmpAvatarUrl = _stmt.getText(_columnIndexOfAvatarUrl)
          _item = ConversationEntity(_tmpChatId,_tmpName,_tmpLastMessage,_tmpLastTimestamp,_tmpUnreadCount,_tmpIsGroup,_tmpAvatarUrl)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun getAllMessages(): Flow<List<MessageEntity>> {
    // Emits every message of every chat, oldest timestamp first, after each change to messages.
    val _sql: String = "SELECT * FROM messages ORDER BY timestamp ASC"
    return createFlow(db, false, arrayOf("messages")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfChatId: Int = getColumnIndexOrThrow(_stmt, "chatId")
        val _columnIndexOfSenderId: Int = getColumnIndexOrThrow(_stmt, "senderId")
        val _columnIndexOfSenderName: Int = getColumnIndexOrThrow(_stmt, "senderName")
        val _columnIndexOfCiphertext: Int = getColumnIndexOrThrow(_stmt, "ciphertext")
        val _columnIndexOfDecryptedText: Int = getColumnIndexOrThrow(_stmt, "decryptedText")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfIsMine: Int = getColumnIndexOrThrow(_stmt, "isMine")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _result: MutableList<MessageEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: MessageEntity
          val _tmpId: Int
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpChatId: String
          _tmpChatId = _stmt.getText(_columnIndexOfChatId)
          val _tmpSenderId: Int
          _tmpSenderId = _stmt.getLong(_columnIndexOfSenderId).toInt()
          val _tmpSenderName: String
          _tmpSenderName = _stmt.getText(_columnIndexOfSenderName)
          val _tmpCiphertext: String
          _tmpCiphertext = _stmt.getText(_columnIndexOfCiphertext)
          val _tmpDecryptedText: String?
          if (_stmt.isNull(_columnIndexOfDecryptedText)) {
            _tmpDecryptedText = null
          } else {
            _tmpDecryptedText = _stmt.getText(_columnIndexOfDecryptedText)
          }
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpIsMine: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsMine).toInt()
          _tmpIsMine = _tmp != 0
          val _tmpStatus: MessageStatus
          // An unknown status string makes __MessageStatus_stringToEnum throw, which fails this
          // read of the whole list rather than skipping the one row.
          _tmpStatus = __MessageStatus_stringToEnum(_stmt.getText(_columnIndexOfStatus))
          _item = MessageEntity(_tmpId,_tmpChatId,_tmpSenderId,_tmpSenderName,_tmpCiphertext,_tmpDecryptedText,_tmpTimestamp,_tmpIsMine,_tmpStatus)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun getMessagesForChat(chatId: String): Flow<List<MessageEntity>> {
    val _sql: String = "SELECT * FROM messages WHERE chatId = ? ORDER BY timestamp ASC"
    // The flow watches the whole messages table, so a message written to any other chat also
    // re-runs this chat's query.
    return createFlow(db, false, arrayOf("messages")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // chatId fills the only parameter and is compared as text, so it must match the stored
        // value exactly.
        _stmt.bindText(_argIndex, chatId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfChatId: Int = getColumnIndexOrThrow(_stmt, "chatId")
        val _columnIndexOfSenderId: Int = getColumnIndexOrThrow(_stmt, "senderId")
        val _columnIndexOfSenderName: Int = getColumnIndexOrThrow(_stmt, "senderName")
        val _columnIndexOfCiphertext: Int = getColumnIndexOrThrow(_stmt, "ciphertext")
        val _columnIndexOfDecryptedText: Int = getColumnIndexOrThrow(_stmt, "decryptedText")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfIsMine: Int = getColumnIndexOrThrow(_stmt, "isMine")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _result: MutableList<MessageEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: MessageEntity
          val _tmpId: Int
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpChatId: String
          _tmpChatId = _stmt.getText(_columnIndexOfChatId)
          val _tmpSenderId: Int
          _tmpSenderId = _stmt.getLong(_columnIndexOfSenderId).toInt()
          val _tmpSenderName: String
          _tmpSenderName = _stmt.getText(_columnIndexOfSenderName)
          val _tmpCiphertext: String
          _tmpCiphertext = _stmt.getText(_columnIndexOfCiphertext)
          val _tmpDecryptedText: String?
          if (_stmt.isNull(_columnIndexOfDecryptedText)) {
            _tmpDecryptedText = null
          } else {
            _tmpDecryptedText = _stmt.getText(_columnIndexOfDecryptedText)
          }
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpIsMine: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsMine).toInt()
          _tmpIsMine = _tmp != 0
          val _tmpStatus: MessageStatus
          _tmpStatus = __MessageStatus_stringToEnum(_stmt.getText(_columnIndexOfStatus))
          _item = MessageEntity(_tmpId,_tmpChatId,_tmpSenderId,_tmpSenderName,_tmpCiphertext,_tmpDecryptedText,_tmpTimestamp,_tmpIsMine,_tmpStatus)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun clearSelectedServer(): Unit {
    // Sets isSelected to 0 on every server row in one statement; with no WHERE clause, every row
    // is affected, and an empty table is left as it is.
    val _sql: String = "UPDATE servers SET isSelected = 0"
    return performSuspending(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // One step() runs the UPDATE; a statement that returns no rows is complete after this
        // single call.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun updateSelectedFlag(serverId: Int): Unit {
    // Sets isSelected to 1 only on the row with this id and leaves other flagged rows as they are;
    // an unknown id changes nothing. Calling clearSelectedServer first leaves at most one flagged
    // row.
    val _sql: String = "UPDATE servers SET isSelected = 1 WHERE id = ?"
    return performSuspending(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, serverId.toLong())
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun clearUptimeLogs(): Unit {
    // Removes every uptime log row at once, so the next emission of getUptimeLogs is an empty
    // list.
    val _sql: String = "DELETE FROM uptime_logs"
    return performSuspending(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteAllServers(): Unit {
    // Deletes every server row; the statement touches only the servers table.
    val _sql: String = "DELETE FROM servers"
    return performSuspending(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteAllBookmarks(): Unit {
    // Deletes every bookmark row, for all servers at once.
    val _sql: String = "DELETE FROM bookmarks"
    return performSuspending(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun updateConversationLastMessage(
    chatId: String,
    lastMsg: String,
    ts: Long,
  ): Unit {
    // Stores a chat's newest message text and time and adds one to its unread count in the same
    // statement. For example, a row with unreadCount 2 becomes 3, with lastMessage and
    // lastTimestamp replaced by lastMsg and ts. When no conversation has this chatId, zero rows
    // change and no row is created.
    val _sql: String = "UPDATE conversations SET lastMessage = ?, lastTimestamp = ?, unreadCount = unreadCount + 1 WHERE chatId = ?"
    return performSuspending(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Parameters follow their order in the SQL: lastMsg is 1, ts is 2, and chatId, in the
        // WHERE clause, is 3.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, lastMsg)
        _argIndex = 2
        _stmt.bindLong(_argIndex, ts)
        _argIndex = 3
        _stmt.bindText(_argIndex, chatId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun markAsRead(chatId: String): Unit {
    // Sets the chat's unread count to 0 whatever it was; an unknown chatId changes nothing.
    val _sql: String = "UPDATE conversations SET unreadCount = 0 WHERE chatId = ?"
    return performSuspending(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, chatId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun markAsUnread(chatId: String, unread: Boolean): Unit {
    // Unread keeps a count already above zero and raises 0 to 1. Read resets it to 0.
    val _sql: String = "UPDATE conversations SET unreadCount = CASE WHEN ? THEN MAX(unreadCount, 1) ELSE 0 END WHERE chatId = ?"
    return performSuspending(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The Boolean is bound as 1 or 0, since SQLite has no Boolean type; CASE WHEN treats 1 as
        // true and 0 as false.
        val _tmp: Int = if (unread) 1 else 0
        _stmt.bindLong(_argIndex, _tmp.toLong())
        _argIndex = 2
        _stmt.bindText(_argIndex, chatId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteAllConversations(): Unit {
    // Deletes every conversation row; rows in messages are left in place.
    val _sql: String = "DELETE FROM conversations"
    return performSuspending(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteAllMessages(): Unit {
    // Deletes every message in every chat; conversation rows, with their lastMessage and
    // unreadCount, stay unchanged.
    val _sql: String = "DELETE FROM messages"
    return performSuspending(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Maps each MessageStatus constant to the text stored in the status column. This when has a
   * branch for each of the three constants and must be exhaustive, so adding a constant to
   * MessageStatus stops compilation until a branch is added here and in
   * __MessageStatus_stringToEnum.
   */
  private fun __MessageStatus_enumToString(_value: MessageStatus): String = when (_value) {
    MessageStatus.SENDING -> "SENDING"

    MessageStatus.SENT -> "SENT"

    MessageStatus.ERROR -> "ERROR"
  }

  /**
   * Reverses __MessageStatus_enumToString. Matching is exact and case-sensitive, so a lower-case
   * sent or any other spelling throws IllegalArgumentException naming the value.
   */
  private fun __MessageStatus_stringToEnum(_value: String): MessageStatus = when (_value) {
    "SENDING" -> MessageStatus.SENDING

    "SENT" -> MessageStatus.SENT

    "ERROR" -> MessageStatus.ERROR

    else -> throw IllegalArgumentException("Can't convert value to enum, unknown value: " + _value)
  }

  public companion object {
    /**
     * Reports the type converter classes this DAO needs from the database; the list is empty
     * because the Boolean and enum mappings are done inline in this class.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}

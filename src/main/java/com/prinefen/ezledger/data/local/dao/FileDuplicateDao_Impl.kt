/*
 * Stores and queries per-file duplicate-detection records in the file_duplicate table, and picks
 * which media_file rows still need hashing. Each read borrows a connection through
 * performSuspending, binds arguments in placeholder order, and maps each row to an entity through
 * one shared RoomConverters. It always closes the prepared statement in a finally block. Each
 * write comes in two forms. The Unfenced form runs one statement directly. The plain form runs the
 * interface's default body inside performInTransactionSuspending, so any checks and writes in that
 * body commit or roll back together. fenceOwnsClaim reports whether a queue lease is still held,
 * and the grouping updates use the hash lookups to assign group keys and PREFERRED, KEEP or
 * DISCARDED states.
 */
package com.prinefen.ezledger.data.local.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.prinefen.ezledger.core.model.CandidateState
import com.prinefen.ezledger.core.model.DuplicateState
import com.prinefen.ezledger.core.model.MediaKind
import com.prinefen.ezledger.core.model.OcrState
import com.prinefen.ezledger.data.local.RoomConverters
import com.prinefen.ezledger.data.local.entity.FileDuplicateEntity
import com.prinefen.ezledger.data.local.entity.MediaFileEntity
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "LocalVariableName")
class FileDuplicateDao_Impl(
  private val __db: RoomDatabase,
) : FileDuplicateDao {
  /**
   * Turns MediaKind and DuplicateState into the text stored in the kind and duplicateState
   * columns, and back again when reading. Every read and write here goes through this one
   * instance. Several SQL strings below compare against literals such as 'IMAGE', 'KEEP' and
   * 'DISCARDED'. The converter's text for those values must therefore match those literals, or the
   * filters stop matching rows.
   */
  private val __converters: RoomConverters = RoomConverters()

  /**
   * Writes one full file_duplicate row. With INSERT OR REPLACE, a row whose key conflicts is
   * removed and replaced, so every column, updatedAt included, takes the value the entity carries.
   */
  private val __insertAdapterOfFileDuplicateEntity: EntityInsertAdapter<FileDuplicateEntity>
      = object : EntityInsertAdapter<FileDuplicateEntity>() {
    protected override fun createQuery(): String =
        "INSERT OR REPLACE INTO `file_duplicate` (`mediaId`,`kind`,`sizeBytes`,`quickHash`,`contentHash`,`duplicateGroupKey`,`duplicateState`,`updatedAt`) VALUES (?,?,?,?,?,?,?,?)"

    // The bind positions 1 to 8 follow the column list in createQuery. Reordering either the list
    // or the binds silently writes values into the wrong columns.
    protected override fun bind(statement: SQLiteStatement, entity: FileDuplicateEntity) {
      statement.bindLong(1, entity.mediaId)
      val _tmp: String = __converters.fromMediaKind(entity.kind)
      statement.bindText(2, _tmp)
      statement.bindLong(3, entity.sizeBytes)
      statement.bindText(4, entity.quickHash)
      statement.bindText(5, entity.contentHash)
      statement.bindText(6, entity.duplicateGroupKey)
      val _tmp_1: String = __converters.fromDuplicateState(entity.duplicateState)
      statement.bindText(7, _tmp_1)
      statement.bindLong(8, entity.updatedAt)
    }
  }

  /**
   * Inserts or replaces the row on a writable connection inside its own transaction, with no lease
   * or claim check of any kind.
   */
  public override suspend fun upsertUnfenced(item: FileDuplicateEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfFileDuplicateEntity.insert(_connection, item)
  }

  // The fenced variants run the interface's default implementation inside a transaction.
  public override suspend fun upsert(item: FileDuplicateEntity): Unit = performInTransactionSuspending(__db) {
    // Runs the interface's default upsert body in the outer transaction. If that body throws, the
    // transaction rolls back and none of its writes stay.
    super@FileDuplicateDao_Impl.upsert(item)
  }

  /**
   * Transactional wrapper for grouping every record that shares a kind, quick hash and content
   * hash. The actual UPDATE is in groupExactContentUnfenced.
   */
  public override suspend fun groupExactContent(
    kind: MediaKind,
    quickHash: String,
    contentHash: String,
    groupKey: String,
    preferredId: Long,
    now: Long,
  ): Unit = performInTransactionSuspending(__db) {
    // The default body and every statement it issues share this transaction, so a grouping either
    // applies in full or not at all.
    super@FileDuplicateDao_Impl.groupExactContent(kind, quickHash, contentHash, groupKey, preferredId, now)
  }

  /**
   * Transactional wrapper for resetting states across an existing group. The statement itself is
   * in normalizeGroupUnfenced.
   */
  public override suspend fun normalizeGroup(
    groupKey: String,
    preferredId: Long,
    preferredState: DuplicateState,
    now: Long,
  ): Unit = performInTransactionSuspending(__db) {
    // Any checks the default body makes, and the update it issues, commit or roll back together.
    super@FileDuplicateDao_Impl.normalizeGroup(groupKey, preferredId, preferredState, now)
  }

  /**
   * Transactional wrapper for changing one record's duplicate state. See updateStateUnfenced for
   * the statement.
   */
  public override suspend fun updateState(
    mediaId: Long,
    state: DuplicateState,
    now: Long,
  ): Unit = performInTransactionSuspending(__db) {
    // Delegates to the interface default inside the transaction opened above.
    super@FileDuplicateDao_Impl.updateState(mediaId, state, now)
  }

  /**
   * Transactional wrapper for removing one record, delegating to the interface's default delete.
   */
  public override suspend fun delete(mediaId: Long): Unit = performInTransactionSuspending(__db) {
    super@FileDuplicateDao_Impl.delete(mediaId)
  }

  /**
   * Returns true only while the given token still holds a live lease on the task. The queue
   * argument picks the table: 'processing' checks processing_task and 'media_change' checks
   * media_change_queue. Any other queue name reaches the ELSE 0 branch and yields false. A lease
   * counts only if the id and token match, the state is RUNNING and leaseUntil is strictly greater
   * than now. For example, with leaseUntil 1000, now 999 gives true and now 1000 gives false.
   */
  public override suspend fun fenceOwnsClaim(
    queue: String,
    taskId: Long,
    token: String,
    now: Long,
  ): Boolean {
    val _sql: String =
        "SELECT CASE WHEN ? = 'processing' THEN EXISTS(SELECT 1 FROM processing_task WHERE id=? AND leaseToken=? AND state='RUNNING' AND leaseUntil>?) WHEN ? = 'media_change' THEN EXISTS(SELECT 1 FROM media_change_queue WHERE id=? AND leaseToken=? AND state='RUNNING' AND leaseUntil>?) ELSE 0 END"
    // A read-only connection without its own transaction. The query has no side effects.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        // Each CASE branch has its own four placeholders, so queue, taskId, token and now are
        // bound twice: positions 1 to 4 for the processing branch and 5 to 8 for the media_change
        // branch. Both groups must keep the order used in the SQL.
        _stmt.bindText(_argIndex, queue)
        _argIndex = 2
        _stmt.bindLong(_argIndex, taskId)
        _argIndex = 3
        _stmt.bindText(_argIndex, token)
        _argIndex = 4
        _stmt.bindLong(_argIndex, now)
        _argIndex = 5
        _stmt.bindText(_argIndex, queue)
        _argIndex = 6
        _stmt.bindLong(_argIndex, taskId)
        _argIndex = 7
        _stmt.bindText(_argIndex, token)
        _argIndex = 8
        _stmt.bindLong(_argIndex, now)
        val _result: Boolean
        // A SELECT CASE with no FROM yields exactly one row. The false branch only covers a step
        // that returns no row.
        if (_stmt.step()) {
          val _tmp: Int
          // EXISTS and the ELSE branch produce 0 or 1, so any non-zero value means the claim is
          // held.
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp != 0
        } else {
          _result = false
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Lists media that still need duplicate hashing. These are rows that are not deleted and are
   * either one of the listed non-image kinds, or an imported IMAGE that already has an
   * image_analysis row. They must also have no file_duplicate row, or one whose quickHash is still
   * empty. The ORDER BY places every non-image before every image, then sorts by oldest
   * discoveredAt, then by id as a tie-break. With limit 3, one PDF discovered at 500 and images
   * discovered at 100, 200 and 300, the result is the PDF, then the images at 100 and 200.
   */
  public override suspend fun pending(limit: Int): List<MediaFileEntity> {
    val _sql: String =
        "\n" +
        "        SELECT m.* FROM media_file m\n" +
        "        LEFT JOIN file_duplicate d ON d.mediaId = m.id\n" +
        "        LEFT JOIN image_analysis ia ON ia.mediaId = m.id\n" +
        "        WHERE m.isDeleted = 0\n" +
        "          AND (\n" +
        "              m.kind IN ('VIDEO','PDF','WORD','EXCEL','POWERPOINT','DOCUMENT','EMAIL','ARCHIVE')\n" +
        "              OR (m.kind = 'IMAGE' AND m.isImported = 1 AND ia.mediaId IS NOT NULL)\n" +
        "          )\n" +
        "          AND (d.mediaId IS NULL OR d.quickHash = '')\n" +
        "        -- Do not let a 5,000-image backlog starve PDF/document duplicate processing.\n" +
        "        ORDER BY CASE WHEN m.kind = 'IMAGE' THEN 1 ELSE 0 END, m.discoveredAt ASC, m.id ASC\n" +
        "        LIMIT ?\n" +
        "    "
    // Read-only, with no transaction. Rows can change between this read and later writes, so
    // callers must not treat the list as reserved.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        // LIMIT is the only placeholder. The Int is widened to Long for binding.
        _stmt.bindLong(_argIndex, limit.toLong())
        // Columns are looked up by name once, before the row loop. getColumnIndexOrThrow throws if
        // media_file lacks any of these columns, so the table schema and MediaFileEntity must stay
        // in step.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfIdentityHash: Int = getColumnIndexOrThrow(_stmt, "identityHash")
        val _columnIndexOfFileUid: Int = getColumnIndexOrThrow(_stmt, "fileUid")
        val _columnIndexOfUri: Int = getColumnIndexOrThrow(_stmt, "uri")
        val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "displayName")
        val _columnIndexOfMimeType: Int = getColumnIndexOrThrow(_stmt, "mimeType")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfSizeBytes: Int = getColumnIndexOrThrow(_stmt, "sizeBytes")
        val _columnIndexOfSourceCreatedAt: Int = getColumnIndexOrThrow(_stmt, "sourceCreatedAt")
        val _columnIndexOfDiscoveredAt: Int = getColumnIndexOrThrow(_stmt, "discoveredAt")
        val _columnIndexOfImportedAt: Int = getColumnIndexOrThrow(_stmt, "importedAt")
        val _columnIndexOfRelativePath: Int = getColumnIndexOrThrow(_stmt, "relativePath")
        val _columnIndexOfImportSessionId: Int = getColumnIndexOrThrow(_stmt, "importSessionId")
        val _columnIndexOfCandidateState: Int = getColumnIndexOrThrow(_stmt, "candidateState")
        val _columnIndexOfCandidateScore: Int = getColumnIndexOrThrow(_stmt, "candidateScore")
        val _columnIndexOfClassifierVersion: Int = getColumnIndexOrThrow(_stmt, "classifierVersion")
        val _columnIndexOfOcrState: Int = getColumnIndexOrThrow(_stmt, "ocrState")
        val _columnIndexOfOcrAccuracy: Int = getColumnIndexOrThrow(_stmt, "ocrAccuracy")
        val _columnIndexOfManualKindOverride: Int = getColumnIndexOrThrow(_stmt,
            "manualKindOverride")
        val _columnIndexOfIsImported: Int = getColumnIndexOrThrow(_stmt, "isImported")
        val _columnIndexOfIsDeleted: Int = getColumnIndexOrThrow(_stmt, "isDeleted")
        val _columnIndexOfSourceStableId: Int = getColumnIndexOrThrow(_stmt, "sourceStableId")
        val _columnIndexOfSourceUri: Int = getColumnIndexOrThrow(_stmt, "sourceUri")
        val _columnIndexOfLastSeenAt: Int = getColumnIndexOrThrow(_stmt, "lastSeenAt")
        val _columnIndexOfLastSeenScanId: Int = getColumnIndexOrThrow(_stmt, "lastSeenScanId")
        val _columnIndexOfMissingSince: Int = getColumnIndexOrThrow(_stmt, "missingSince")
        val _columnIndexOfMissingScanCount: Int = getColumnIndexOrThrow(_stmt, "missingScanCount")
        val _columnIndexOfSourceState: Int = getColumnIndexOrThrow(_stmt, "sourceState")
        val _columnIndexOfTrackedByScan: Int = getColumnIndexOrThrow(_stmt, "trackedByScan")
        // An empty list means nothing currently needs hashing, or limit was zero.
        val _result: MutableList<MediaFileEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: MediaFileEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpIdentityHash: String
          _tmpIdentityHash = _stmt.getText(_columnIndexOfIdentityHash)
          val _tmpFileUid: String
          _tmpFileUid = _stmt.getText(_columnIndexOfFileUid)
          val _tmpUri: String
          _tmpUri = _stmt.getText(_columnIndexOfUri)
          val _tmpDisplayName: String
          _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName)
          val _tmpMimeType: String
          _tmpMimeType = _stmt.getText(_columnIndexOfMimeType)
          val _tmpKind: MediaKind
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfKind)
          _tmpKind = __converters.toMediaKind(_tmp)
          val _tmpSizeBytes: Long
          _tmpSizeBytes = _stmt.getLong(_columnIndexOfSizeBytes)
          val _tmpSourceCreatedAt: Long
          _tmpSourceCreatedAt = _stmt.getLong(_columnIndexOfSourceCreatedAt)
          val _tmpDiscoveredAt: Long
          _tmpDiscoveredAt = _stmt.getLong(_columnIndexOfDiscoveredAt)
          val _tmpImportedAt: Long
          _tmpImportedAt = _stmt.getLong(_columnIndexOfImportedAt)
          val _tmpRelativePath: String
          _tmpRelativePath = _stmt.getText(_columnIndexOfRelativePath)
          // importSessionId is the one nullable column read here. isNull is checked first so that
          // an SQL NULL maps to Kotlin null rather than to 0.
          val _tmpImportSessionId: Long?
          if (_stmt.isNull(_columnIndexOfImportSessionId)) {
            _tmpImportSessionId = null
          } else {
            _tmpImportSessionId = _stmt.getLong(_columnIndexOfImportSessionId)
          }
          val _tmpCandidateState: CandidateState
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfCandidateState)
          _tmpCandidateState = __converters.toCandidateState(_tmp_1)
          val _tmpCandidateScore: Float
          // The score is read as a SQLite REAL (double) and narrowed to Float, which can drop
          // precision.
          _tmpCandidateScore = _stmt.getDouble(_columnIndexOfCandidateScore).toFloat()
          val _tmpClassifierVersion: Int
          // Integer columns are read as Long and narrowed with toInt. Values outside the Int range
          // would wrap.
          _tmpClassifierVersion = _stmt.getLong(_columnIndexOfClassifierVersion).toInt()
          val _tmpOcrState: OcrState
          val _tmp_2: String
          _tmp_2 = _stmt.getText(_columnIndexOfOcrState)
          _tmpOcrState = __converters.toOcrState(_tmp_2)
          val _tmpOcrAccuracy: Int
          _tmpOcrAccuracy = _stmt.getLong(_columnIndexOfOcrAccuracy).toInt()
          val _tmpManualKindOverride: Boolean
          val _tmp_3: Int
          // Booleans are stored as integers. Any non-zero value reads as true and only 0 reads as
          // false, and isImported, isDeleted and trackedByScan below follow the same rule.
          _tmp_3 = _stmt.getLong(_columnIndexOfManualKindOverride).toInt()
          _tmpManualKindOverride = _tmp_3 != 0
          val _tmpIsImported: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfIsImported).toInt()
          _tmpIsImported = _tmp_4 != 0
          val _tmpIsDeleted: Boolean
          val _tmp_5: Int
          _tmp_5 = _stmt.getLong(_columnIndexOfIsDeleted).toInt()
          _tmpIsDeleted = _tmp_5 != 0
          val _tmpSourceStableId: String
          _tmpSourceStableId = _stmt.getText(_columnIndexOfSourceStableId)
          val _tmpSourceUri: String
          _tmpSourceUri = _stmt.getText(_columnIndexOfSourceUri)
          val _tmpLastSeenAt: Long
          _tmpLastSeenAt = _stmt.getLong(_columnIndexOfLastSeenAt)
          val _tmpLastSeenScanId: Long
          _tmpLastSeenScanId = _stmt.getLong(_columnIndexOfLastSeenScanId)
          val _tmpMissingSince: Long
          _tmpMissingSince = _stmt.getLong(_columnIndexOfMissingSince)
          val _tmpMissingScanCount: Int
          _tmpMissingScanCount = _stmt.getLong(_columnIndexOfMissingScanCount).toInt()
          val _tmpSourceState: String
          _tmpSourceState = _stmt.getText(_columnIndexOfSourceState)
          val _tmpTrackedByScan: Boolean
          val _tmp_6: Int
          _tmp_6 = _stmt.getLong(_columnIndexOfTrackedByScan).toInt()
          _tmpTrackedByScan = _tmp_6 != 0
          // The arguments are positional. Their order must match MediaFileEntity's constructor
          // parameters exactly, because neighbouring String or Long fields would otherwise swap
          // without a compile error.
          _item =
              MediaFileEntity(_tmpId,_tmpIdentityHash,_tmpFileUid,_tmpUri,_tmpDisplayName,_tmpMimeType,_tmpKind,_tmpSizeBytes,_tmpSourceCreatedAt,_tmpDiscoveredAt,_tmpImportedAt,_tmpRelativePath,_tmpImportSessionId,_tmpCandidateState,_tmpCandidateScore,_tmpClassifierVersion,_tmpOcrState,_tmpOcrAccuracy,_tmpManualKindOverride,_tmpIsImported,_tmpIsDeleted,_tmpSourceStableId,_tmpSourceUri,_tmpLastSeenAt,_tmpLastSeenScanId,_tmpMissingSince,_tmpMissingScanCount,_tmpSourceState,_tmpTrackedByScan)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns every record of the given kind that has the same quick hash, with the lowest mediaId
   * first. An empty list means no record shares that hash yet.
   */
  public override suspend fun sameQuick(kind: MediaKind, quickHash: String):
      List<FileDuplicateEntity> {
    val _sql: String =
        "\n        SELECT * FROM file_duplicate\n        WHERE kind = ? AND quickHash = ?\n        ORDER BY mediaId ASC\n    "
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        // The kind is bound through the same converter used for writing, so the comparison matches
        // the stored text.
        val _tmp: String = __converters.fromMediaKind(kind)
        _stmt.bindText(_argIndex, _tmp)
        _argIndex = 2
        _stmt.bindText(_argIndex, quickHash)
        // The eight column lookups cover every FileDuplicateEntity field. getColumnIndexOrThrow
        // fails fast if the table drops one of them.
        val _columnIndexOfMediaId: Int = getColumnIndexOrThrow(_stmt, "mediaId")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfSizeBytes: Int = getColumnIndexOrThrow(_stmt, "sizeBytes")
        val _columnIndexOfQuickHash: Int = getColumnIndexOrThrow(_stmt, "quickHash")
        val _columnIndexOfContentHash: Int = getColumnIndexOrThrow(_stmt, "contentHash")
        val _columnIndexOfDuplicateGroupKey: Int = getColumnIndexOrThrow(_stmt, "duplicateGroupKey")
        val _columnIndexOfDuplicateState: Int = getColumnIndexOrThrow(_stmt, "duplicateState")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: MutableList<FileDuplicateEntity> = mutableListOf()
        // Each row becomes one entity. kind and duplicateState are converted back from text, and
        // the other fields are read directly.
        while (_stmt.step()) {
          val _item: FileDuplicateEntity
          val _tmpMediaId: Long
          _tmpMediaId = _stmt.getLong(_columnIndexOfMediaId)
          val _tmpKind: MediaKind
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfKind)
          _tmpKind = __converters.toMediaKind(_tmp_1)
          val _tmpSizeBytes: Long
          _tmpSizeBytes = _stmt.getLong(_columnIndexOfSizeBytes)
          val _tmpQuickHash: String
          _tmpQuickHash = _stmt.getText(_columnIndexOfQuickHash)
          val _tmpContentHash: String
          _tmpContentHash = _stmt.getText(_columnIndexOfContentHash)
          val _tmpDuplicateGroupKey: String
          _tmpDuplicateGroupKey = _stmt.getText(_columnIndexOfDuplicateGroupKey)
          val _tmpDuplicateState: DuplicateState
          val _tmp_2: String
          _tmp_2 = _stmt.getText(_columnIndexOfDuplicateState)
          _tmpDuplicateState = __converters.toDuplicateState(_tmp_2)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          // The constructor arguments are positional and must follow FileDuplicateEntity's
          // parameter order.
          _item =
              FileDuplicateEntity(_tmpMediaId,_tmpKind,_tmpSizeBytes,_tmpQuickHash,_tmpContentHash,_tmpDuplicateGroupKey,_tmpDuplicateState,_tmpUpdatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Narrows sameQuick to records whose contentHash also matches, with all three values compared
   * exactly. The result is ordered by ascending mediaId, so the first element has the lowest id.
   */
  public override suspend fun sameContent(
    kind: MediaKind,
    quickHash: String,
    contentHash: String,
  ): List<FileDuplicateEntity> {
    val _sql: String =
        "\n        SELECT * FROM file_duplicate\n        WHERE kind = ? AND quickHash = ? AND contentHash = ?\n        ORDER BY mediaId ASC\n    "
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        // The three placeholders are bound in WHERE order: kind, quickHash, contentHash.
        val _tmp: String = __converters.fromMediaKind(kind)
        _stmt.bindText(_argIndex, _tmp)
        _argIndex = 2
        _stmt.bindText(_argIndex, quickHash)
        _argIndex = 3
        _stmt.bindText(_argIndex, contentHash)
        val _columnIndexOfMediaId: Int = getColumnIndexOrThrow(_stmt, "mediaId")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfSizeBytes: Int = getColumnIndexOrThrow(_stmt, "sizeBytes")
        val _columnIndexOfQuickHash: Int = getColumnIndexOrThrow(_stmt, "quickHash")
        val _columnIndexOfContentHash: Int = getColumnIndexOrThrow(_stmt, "contentHash")
        val _columnIndexOfDuplicateGroupKey: Int = getColumnIndexOrThrow(_stmt, "duplicateGroupKey")
        val _columnIndexOfDuplicateState: Int = getColumnIndexOrThrow(_stmt, "duplicateState")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: MutableList<FileDuplicateEntity> = mutableListOf()
        // Rows are read and mapped in the same way as sameQuick.
        while (_stmt.step()) {
          val _item: FileDuplicateEntity
          val _tmpMediaId: Long
          _tmpMediaId = _stmt.getLong(_columnIndexOfMediaId)
          val _tmpKind: MediaKind
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfKind)
          _tmpKind = __converters.toMediaKind(_tmp_1)
          val _tmpSizeBytes: Long
          _tmpSizeBytes = _stmt.getLong(_columnIndexOfSizeBytes)
          val _tmpQuickHash: String
          _tmpQuickHash = _stmt.getText(_columnIndexOfQuickHash)
          val _tmpContentHash: String
          _tmpContentHash = _stmt.getText(_columnIndexOfContentHash)
          val _tmpDuplicateGroupKey: String
          _tmpDuplicateGroupKey = _stmt.getText(_columnIndexOfDuplicateGroupKey)
          val _tmpDuplicateState: DuplicateState
          val _tmp_2: String
          _tmp_2 = _stmt.getText(_columnIndexOfDuplicateState)
          _tmpDuplicateState = __converters.toDuplicateState(_tmp_2)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _item =
              FileDuplicateEntity(_tmpMediaId,_tmpKind,_tmpSizeBytes,_tmpQuickHash,_tmpContentHash,_tmpDuplicateGroupKey,_tmpDuplicateState,_tmpUpdatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts how many of the given media ids fall under at least one protective condition. The
   * conditions are: deleted, not imported, not an IMAGE, a manual kind override, user-corrected,
   * confirmed or locked analysis, manual material review or override, an explicit KEEP state, a
   * listed financial document type, a receipt, a file association, a non-automatic link context,
   * or user watermark evidence. A result of 0 means no id hits any of them. Repeating an id in the
   * input does not add rows through the IN list.
   */
  public override suspend fun countProtectedExactImages(mediaIds: List<Long>): Int {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("\n")
    _stringBuilder.append("        SELECT COUNT(*) FROM media_file m")
    _stringBuilder.append("\n")
    _stringBuilder.append("        LEFT JOIN document_analysis da ON da.mediaId = m.id")
    _stringBuilder.append("\n")
    _stringBuilder.append("        LEFT JOIN material_attribute ma ON ma.mediaId = m.id")
    _stringBuilder.append("\n")
    _stringBuilder.append("        LEFT JOIN image_analysis ia ON ia.mediaId = m.id")
    _stringBuilder.append("\n")
    _stringBuilder.append("        LEFT JOIN file_duplicate fd ON fd.mediaId = m.id")
    _stringBuilder.append("\n")
    _stringBuilder.append("        WHERE m.id IN (")
    val _inputSize: Int = mediaIds.size
    // Writes one comma-separated placeholder per id, so three ids give "?,?,?". An empty list
    // gives IN (), which SQLite accepts as matching nothing, so the count is 0.
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(") AND (")
    _stringBuilder.append("\n")
    _stringBuilder.append("            m.isDeleted != 0 OR m.isImported = 0 OR m.kind != 'IMAGE'")
    _stringBuilder.append("\n")
    _stringBuilder.append("            OR m.manualKindOverride != 0")
    _stringBuilder.append("\n")
    // The LEFT JOINs leave the joined columns NULL when no related row exists. COALESCE turns a
    // missing document_analysis row into 0, so that row alone never protects the media.
    _stringBuilder.append("            OR COALESCE(da.userCorrected,0) != 0")
    _stringBuilder.append("\n")
    _stringBuilder.append("            OR COALESCE(da.userConfirmed,0) != 0")
    _stringBuilder.append("\n")
    _stringBuilder.append("            OR COALESCE(da.userAiLockMask,0) != 0")
    _stringBuilder.append("\n")
    // manualReviewedAt counts only when it is greater than 0, so a missing row or a zero value is
    // not treated as a review.
    _stringBuilder.append("            OR COALESCE(ma.manualReviewedAt,0) > 0")
    _stringBuilder.append("\n")
    _stringBuilder.append("            OR COALESCE(ma.materialTypeOverride,'') != ''")
    _stringBuilder.append("\n")
    // A missing analysis or duplicate row counts as NOT_CHECKED. Only an explicit KEEP in either
    // table protects the media.
    _stringBuilder.append("            OR COALESCE(ia.duplicateState,'NOT_CHECKED') = 'KEEP'")
    _stringBuilder.append("\n")
    _stringBuilder.append("            OR COALESCE(fd.duplicateState,'NOT_CHECKED') = 'KEEP'")
    _stringBuilder.append("\n")
    // A missing document_analysis row becomes UNKNOWN, which is not in the list below. Only an
    // analysed document of one of these six types is protected by this test.
    _stringBuilder.append("            OR COALESCE(da.documentType,'UNKNOWN') IN")
    _stringBuilder.append("\n")
    _stringBuilder.append("                ('RECEIPT','INVOICE','BILL','UTILITY_BILL','CREDIT_CARD_STATEMENT','QUOTE')")
    _stringBuilder.append("\n")
    _stringBuilder.append("            OR EXISTS(SELECT 1 FROM receipt r WHERE r.sourceMediaId=m.id)")
    _stringBuilder.append("\n")
    _stringBuilder.append("            OR EXISTS(SELECT 1 FROM file_association fa WHERE fa.mediaId=m.id)")
    _stringBuilder.append("\n")
    // A link context protects the media if its source is not AUTO or AI after trimming and
    // upper-casing, where a NULL source counts as AUTO. It also protects the media if the context
    // points at a receipt, project or customer, or if its relation type is anything other than
    // blank or JOURNAL_ATTACHMENT, or if its event has source USER. For example, a source of ' ai
    // ' becomes 'AI' and does not protect on its own.
    _stringBuilder.append("            OR EXISTS(SELECT 1 FROM media_link_context mlc WHERE mlc.mediaId=m.id AND (")
    _stringBuilder.append("\n")
    _stringBuilder.append("                COALESCE(UPPER(TRIM(mlc.source)),'AUTO') NOT IN ('AUTO','AI')")
    _stringBuilder.append("\n")
    _stringBuilder.append("                OR mlc.sourceReceiptId IS NOT NULL")
    _stringBuilder.append("\n")
    _stringBuilder.append("                OR mlc.projectId IS NOT NULL OR mlc.customerId IS NOT NULL")
    _stringBuilder.append("\n")
    _stringBuilder.append("                OR COALESCE(TRIM(mlc.relationType),'JOURNAL_ATTACHMENT')")
    _stringBuilder.append("\n")
    _stringBuilder.append("                    NOT IN ('','JOURNAL_ATTACHMENT')")
    _stringBuilder.append("\n")
    _stringBuilder.append("                OR EXISTS(SELECT 1 FROM event_record ev")
    _stringBuilder.append("\n")
    _stringBuilder.append("                    WHERE ev.id=mlc.eventId AND UPPER(COALESCE(ev.source,'AUTO'))='USER')")
    _stringBuilder.append("\n")
    _stringBuilder.append("            ))")
    _stringBuilder.append("\n")
    _stringBuilder.append("            OR EXISTS(SELECT 1 FROM watermark_evidence we WHERE we.mediaId=m.id AND we.source='USER')")
    _stringBuilder.append("\n")
    _stringBuilder.append("        )")
    _stringBuilder.append("\n")
    _stringBuilder.append("    ")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        // The ids are bound in list order starting at position 1, matching the placeholders
        // appended above.
        for (_item: Long in mediaIds) {
          _stmt.bindLong(_argIndex, _item)
          _argIndex++
        }
        val _result: Int
        // An aggregate COUNT always returns one row, so the 0 branch is only a fallback. The Long
        // count is narrowed to Int.
        if (_stmt.step()) {
          _result = _stmt.getLong(0).toInt()
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the single record for this media, or null when no row exists.
   */
  public override suspend fun `get`(mediaId: Long): FileDuplicateEntity? {
    val _sql: String = "SELECT * FROM file_duplicate WHERE mediaId = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, mediaId)
        val _columnIndexOfMediaId: Int = getColumnIndexOrThrow(_stmt, "mediaId")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfSizeBytes: Int = getColumnIndexOrThrow(_stmt, "sizeBytes")
        val _columnIndexOfQuickHash: Int = getColumnIndexOrThrow(_stmt, "quickHash")
        val _columnIndexOfContentHash: Int = getColumnIndexOrThrow(_stmt, "contentHash")
        val _columnIndexOfDuplicateGroupKey: Int = getColumnIndexOrThrow(_stmt, "duplicateGroupKey")
        val _columnIndexOfDuplicateState: Int = getColumnIndexOrThrow(_stmt, "duplicateState")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: FileDuplicateEntity?
        if (_stmt.step()) {
          val _tmpMediaId: Long
          _tmpMediaId = _stmt.getLong(_columnIndexOfMediaId)
          val _tmpKind: MediaKind
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfKind)
          _tmpKind = __converters.toMediaKind(_tmp)
          val _tmpSizeBytes: Long
          _tmpSizeBytes = _stmt.getLong(_columnIndexOfSizeBytes)
          val _tmpQuickHash: String
          _tmpQuickHash = _stmt.getText(_columnIndexOfQuickHash)
          val _tmpContentHash: String
          _tmpContentHash = _stmt.getText(_columnIndexOfContentHash)
          val _tmpDuplicateGroupKey: String
          _tmpDuplicateGroupKey = _stmt.getText(_columnIndexOfDuplicateGroupKey)
          val _tmpDuplicateState: DuplicateState
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfDuplicateState)
          _tmpDuplicateState = __converters.toDuplicateState(_tmp_1)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _result =
              FileDuplicateEntity(_tmpMediaId,_tmpKind,_tmpSizeBytes,_tmpQuickHash,_tmpContentHash,_tmpDuplicateGroupKey,_tmpDuplicateState,_tmpUpdatedAt)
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
   * Fetches the records for the given ids in one query. Ids without a row are simply absent from
   * the result. There is no ORDER BY, so callers must not rely on the rows following the input
   * order. An empty input produces IN () and an empty list.
   */
  public override suspend fun getByMediaIds(mediaIds: List<Long>): List<FileDuplicateEntity> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM file_duplicate WHERE mediaId IN (")
    val _inputSize: Int = mediaIds.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Each id fills the next placeholder, starting at position 1.
        for (_item: Long in mediaIds) {
          _stmt.bindLong(_argIndex, _item)
          _argIndex++
        }
        val _columnIndexOfMediaId: Int = getColumnIndexOrThrow(_stmt, "mediaId")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfSizeBytes: Int = getColumnIndexOrThrow(_stmt, "sizeBytes")
        val _columnIndexOfQuickHash: Int = getColumnIndexOrThrow(_stmt, "quickHash")
        val _columnIndexOfContentHash: Int = getColumnIndexOrThrow(_stmt, "contentHash")
        val _columnIndexOfDuplicateGroupKey: Int = getColumnIndexOrThrow(_stmt, "duplicateGroupKey")
        val _columnIndexOfDuplicateState: Int = getColumnIndexOrThrow(_stmt, "duplicateState")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: MutableList<FileDuplicateEntity> = mutableListOf()
        // Only ids that have a file_duplicate row produce an entity, so the result can be shorter
        // than the input.
        while (_stmt.step()) {
          val _item_1: FileDuplicateEntity
          val _tmpMediaId: Long
          _tmpMediaId = _stmt.getLong(_columnIndexOfMediaId)
          val _tmpKind: MediaKind
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfKind)
          _tmpKind = __converters.toMediaKind(_tmp)
          val _tmpSizeBytes: Long
          _tmpSizeBytes = _stmt.getLong(_columnIndexOfSizeBytes)
          val _tmpQuickHash: String
          _tmpQuickHash = _stmt.getText(_columnIndexOfQuickHash)
          val _tmpContentHash: String
          _tmpContentHash = _stmt.getText(_columnIndexOfContentHash)
          val _tmpDuplicateGroupKey: String
          _tmpDuplicateGroupKey = _stmt.getText(_columnIndexOfDuplicateGroupKey)
          val _tmpDuplicateState: DuplicateState
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfDuplicateState)
          _tmpDuplicateState = __converters.toDuplicateState(_tmp_1)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _item_1 =
              FileDuplicateEntity(_tmpMediaId,_tmpKind,_tmpSizeBytes,_tmpQuickHash,_tmpContentHash,_tmpDuplicateGroupKey,_tmpDuplicateState,_tmpUpdatedAt)
          _result.add(_item_1)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the group keys that more than one record shares. The empty key is excluded because the
   * code below treats '' as "not grouped". With keys A, A, B, '', '', only A is returned, since B
   * has one member and '' is filtered out. There is no ORDER BY, so the order of the keys is not
   * fixed by the query.
   */
  public override suspend fun duplicateGroupKeys(): List<String> {
    val _sql: String =
        "\n        SELECT duplicateGroupKey FROM file_duplicate\n        WHERE duplicateGroupKey != ''\n        GROUP BY duplicateGroupKey\n        HAVING COUNT(*) > 1\n    "
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          val _item: String
          // The query selects a single column, so the key is read from index 0.
          _item = _stmt.getText(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns every record carrying the given group key, lowest mediaId first, so callers can treat
   * the first element as the smallest id in the group.
   */
  public override suspend fun groupMembers(groupKey: String): List<FileDuplicateEntity> {
    val _sql: String =
        "SELECT * FROM file_duplicate WHERE duplicateGroupKey = ? ORDER BY mediaId ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The group key is the only argument. An empty key would return all ungrouped records.
        _stmt.bindText(_argIndex, groupKey)
        val _columnIndexOfMediaId: Int = getColumnIndexOrThrow(_stmt, "mediaId")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfSizeBytes: Int = getColumnIndexOrThrow(_stmt, "sizeBytes")
        val _columnIndexOfQuickHash: Int = getColumnIndexOrThrow(_stmt, "quickHash")
        val _columnIndexOfContentHash: Int = getColumnIndexOrThrow(_stmt, "contentHash")
        val _columnIndexOfDuplicateGroupKey: Int = getColumnIndexOrThrow(_stmt, "duplicateGroupKey")
        val _columnIndexOfDuplicateState: Int = getColumnIndexOrThrow(_stmt, "duplicateState")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: MutableList<FileDuplicateEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: FileDuplicateEntity
          val _tmpMediaId: Long
          _tmpMediaId = _stmt.getLong(_columnIndexOfMediaId)
          val _tmpKind: MediaKind
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfKind)
          _tmpKind = __converters.toMediaKind(_tmp)
          val _tmpSizeBytes: Long
          _tmpSizeBytes = _stmt.getLong(_columnIndexOfSizeBytes)
          val _tmpQuickHash: String
          _tmpQuickHash = _stmt.getText(_columnIndexOfQuickHash)
          val _tmpContentHash: String
          _tmpContentHash = _stmt.getText(_columnIndexOfContentHash)
          val _tmpDuplicateGroupKey: String
          _tmpDuplicateGroupKey = _stmt.getText(_columnIndexOfDuplicateGroupKey)
          val _tmpDuplicateState: DuplicateState
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfDuplicateState)
          _tmpDuplicateState = __converters.toDuplicateState(_tmp_1)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _item =
              FileDuplicateEntity(_tmpMediaId,_tmpKind,_tmpSizeBytes,_tmpQuickHash,_tmpContentHash,_tmpDuplicateGroupKey,_tmpDuplicateState,_tmpUpdatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Finds imported, non-deleted image records that have usable hashes but are not yet in a group,
   * even though another live imported image has the same quick hash and content hash. A usable
   * hash means a quickHash other than '' or 'unavailable' and a contentHash exactly 64 characters
   * long. If ids 5 and 9 share both hashes and both have an empty group key, both are returned. If
   * 9 is deleted, 5 is not. Rows come back in ascending mediaId order, up to limit.
   */
  public override suspend fun unresolvedExactImages(limit: Int): List<FileDuplicateEntity> {
    val _sql: String =
        "\n        SELECT fd.* FROM file_duplicate fd\n        JOIN media_file m ON m.id=fd.mediaId\n        WHERE fd.kind='IMAGE' AND m.isDeleted=0 AND m.isImported=1\n          AND fd.quickHash NOT IN ('','unavailable') AND LENGTH(fd.contentHash)=64\n          AND fd.duplicateGroupKey=''\n          AND EXISTS (\n              SELECT 1 FROM file_duplicate peer\n              JOIN media_file pm ON pm.id=peer.mediaId\n              WHERE peer.kind='IMAGE' AND pm.isDeleted=0 AND pm.isImported=1\n                AND peer.mediaId != fd.mediaId\n                AND peer.quickHash=fd.quickHash AND peer.contentHash=fd.contentHash\n          )\n        ORDER BY fd.mediaId ASC\n        LIMIT ?\n    "
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // LIMIT is the only placeholder. The peer subquery takes no arguments.
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfMediaId: Int = getColumnIndexOrThrow(_stmt, "mediaId")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfSizeBytes: Int = getColumnIndexOrThrow(_stmt, "sizeBytes")
        val _columnIndexOfQuickHash: Int = getColumnIndexOrThrow(_stmt, "quickHash")
        val _columnIndexOfContentHash: Int = getColumnIndexOrThrow(_stmt, "contentHash")
        val _columnIndexOfDuplicateGroupKey: Int = getColumnIndexOrThrow(_stmt, "duplicateGroupKey")
        val _columnIndexOfDuplicateState: Int = getColumnIndexOrThrow(_stmt, "duplicateState")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: MutableList<FileDuplicateEntity> = mutableListOf()
        // Each matching record is mapped into a FileDuplicateEntity in the same way as the other
        // file_duplicate reads.
        while (_stmt.step()) {
          val _item: FileDuplicateEntity
          val _tmpMediaId: Long
          _tmpMediaId = _stmt.getLong(_columnIndexOfMediaId)
          val _tmpKind: MediaKind
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfKind)
          _tmpKind = __converters.toMediaKind(_tmp)
          val _tmpSizeBytes: Long
          _tmpSizeBytes = _stmt.getLong(_columnIndexOfSizeBytes)
          val _tmpQuickHash: String
          _tmpQuickHash = _stmt.getText(_columnIndexOfQuickHash)
          val _tmpContentHash: String
          _tmpContentHash = _stmt.getText(_columnIndexOfContentHash)
          val _tmpDuplicateGroupKey: String
          _tmpDuplicateGroupKey = _stmt.getText(_columnIndexOfDuplicateGroupKey)
          val _tmpDuplicateState: DuplicateState
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfDuplicateState)
          _tmpDuplicateState = __converters.toDuplicateState(_tmp_1)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _item =
              FileDuplicateEntity(_tmpMediaId,_tmpKind,_tmpSizeBytes,_tmpQuickHash,_tmpContentHash,_tmpDuplicateGroupKey,_tmpDuplicateState,_tmpUpdatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts the same set that pending selects, without ordering or limit. The two WHERE clauses
   * must stay identical for this count to match what pending can return.
   */
  public override suspend fun pendingCount(): Int {
    val _sql: String =
        "\n        SELECT COUNT(*) FROM media_file m\n        LEFT JOIN file_duplicate d ON d.mediaId = m.id\n        LEFT JOIN image_analysis ia ON ia.mediaId = m.id\n        WHERE m.isDeleted = 0\n          AND (\n              m.kind IN ('VIDEO','PDF','WORD','EXCEL','POWERPOINT','DOCUMENT','EMAIL','ARCHIVE')\n              OR (m.kind = 'IMAGE' AND m.isImported = 1 AND ia.mediaId IS NOT NULL)\n          )\n          AND (d.mediaId IS NULL OR d.quickHash = '')\n    "
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        // COUNT yields one row, and the value is narrowed from Long to Int.
        if (_stmt.step()) {
          _result = _stmt.getLong(0).toInt()
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Puts every record with this kind, quick hash and content hash under groupKey in a single
   * UPDATE. The preferred id becomes PREFERRED unless it is already KEEP, in which case it stays
   * KEEP. Every other matching record becomes DISCARDED, including ones that were KEEP. For ids 3
   * (KEEP), 7 and 9 with preferredId 3, the result is 3 KEEP and 7 and 9 DISCARDED. With
   * preferredId 7, the result is 7 PREFERRED and 3 and 9 DISCARDED.
   */
  public override suspend fun groupExactContentUnfenced(
    kind: MediaKind,
    quickHash: String,
    contentHash: String,
    groupKey: String,
    preferredId: Long,
    now: Long,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String =
        "\n        UPDATE file_duplicate SET\n          duplicateGroupKey = ?,\n          duplicateState = CASE\n            WHEN mediaId = ? AND duplicateState = 'KEEP' THEN 'KEEP'\n            WHEN mediaId = ? THEN 'PREFERRED'\n            ELSE 'DISCARDED'\n          END,\n          updatedAt = ?\n        WHERE kind = ? AND quickHash = ? AND contentHash = ?\n    "
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    var _argIndex: Int = 1
    try {
      // The bind order follows the SQL: the SET values first, then the three WHERE values.
      _stmt.bindText(_argIndex, groupKey)
      _argIndex = 2
      // preferredId fills two placeholders, one for each WHEN branch of the CASE, and both must
      // receive the same id.
      _stmt.bindLong(_argIndex, preferredId)
      _argIndex = 3
      _stmt.bindLong(_argIndex, preferredId)
      _argIndex = 4
      _stmt.bindLong(_argIndex, now)
      _argIndex = 5
      val _tmp: String = __converters.fromMediaKind(kind)
      _stmt.bindText(_argIndex, _tmp)
      _argIndex = 6
      _stmt.bindText(_argIndex, quickHash)
      _argIndex = 7
      _stmt.bindText(_argIndex, contentHash)
      // One step runs the UPDATE. The affected row count is not read, so zero matching rows pass
      // silently.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Re-applies states across a whole group. The preferred id receives preferredState and every
   * other member becomes DISCARDED. If preferredId is not in the group, every member ends up
   * DISCARDED. updatedAt is set to now on every member.
   */
  public override suspend fun normalizeGroupUnfenced(
    groupKey: String,
    preferredId: Long,
    preferredState: DuplicateState,
    now: Long,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String =
        "\n        UPDATE file_duplicate SET\n          duplicateState = CASE WHEN mediaId = ? THEN ? ELSE 'DISCARDED' END,\n          updatedAt = ?\n        WHERE duplicateGroupKey = ?\n    "
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    var _argIndex: Int = 1
    try {
      _stmt.bindLong(_argIndex, preferredId)
      _argIndex = 2
      // preferredState is stored through the converter, so it lands in the same text form the
      // reads expect.
      val _tmp: String = __converters.fromDuplicateState(preferredState)
      _stmt.bindText(_argIndex, _tmp)
      _argIndex = 3
      _stmt.bindLong(_argIndex, now)
      _argIndex = 4
      _stmt.bindText(_argIndex, groupKey)
      // A group key with no rows makes this a no-op, and no error is raised.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Sets one record's state and updatedAt. If no row exists for mediaId, nothing changes and
   * nothing is reported.
   */
  public override suspend fun updateStateUnfenced(
    mediaId: Long,
    state: DuplicateState,
    now: Long,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String =
        "\n        UPDATE file_duplicate SET duplicateState = ?, updatedAt = ?\n        WHERE mediaId = ?\n    "
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    var _argIndex: Int = 1
    try {
      // The state is converted to its stored text before binding, keeping it comparable with
      // literals such as 'KEEP' in the queries above.
      val _tmp: String = __converters.fromDuplicateState(state)
      _stmt.bindText(_argIndex, _tmp)
      _argIndex = 2
      _stmt.bindLong(_argIndex, now)
      _argIndex = 3
      _stmt.bindLong(_argIndex, mediaId)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Removes the record for one media id with no lease check. Deleting an absent row is a silent
   * no-op.
   */
  public override suspend fun deleteUnfenced(mediaId: Long): Unit = performSuspending(__db, false,
      true) { _connection ->
    val _sql: String = "DELETE FROM file_duplicate WHERE mediaId = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    var _argIndex: Int = 1
    try {
      _stmt.bindLong(_argIndex, mediaId)
      // A single step executes the DELETE. The statement is closed in finally even if the step
      // throws.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public companion object {
    /**
     * Returns no converter classes, which matches __converters being created directly by this
     * class.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}

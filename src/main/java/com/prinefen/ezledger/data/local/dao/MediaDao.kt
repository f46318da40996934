/*
 * Room DAO for media_file rows and for the scan checkpoints kept per MediaStore collection. insert
 * ignores a row whose sourceStableId is already stored and then returns -1, which the repository
 * treats as nothing inserted. update replaces a row by its id.
 */
package com.prinefen.ezledger.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.prinefen.ezledger.core.model.OcrState
import com.prinefen.ezledger.data.local.entity.MediaFileEntity
import com.prinefen.ezledger.data.local.entity.ScanCheckpointEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface MediaDao {
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insert(media: MediaFileEntity): Long

    @Update
    suspend fun update(media: MediaFileEntity)

    @Query("SELECT * FROM media_file WHERE id = :id")
    suspend fun mediaById(id: Long): MediaFileEntity?

    @Query("SELECT * FROM media_file WHERE sourceStableId = :sourceStableId")
    suspend fun bySourceStableId(sourceStableId: String): MediaFileEntity?

    @Query("SELECT COUNT(*) FROM media_file WHERE relativePath = :relativePath AND displayName = :displayName AND isDeleted = 0")
    suspend fun countAtLocation(relativePath: String, displayName: String): Int

    @Query("UPDATE media_file SET ocrState = :state, ocrAccuracy = :accuracy WHERE id = :id")
    suspend fun setOcrState(id: Long, state: OcrState, accuracy: Int)

    /**
     * Moves a media item into the OCR stage in one statement, without checking its current states
     * first.
     */
    @Query("UPDATE media_file SET candidateState = 'CANDIDATE', ocrState = 'QUEUED' WHERE id = :id")
    suspend fun markCandidate(id: Long)

    /**
     * Deleted rows are left out; the newest source time comes first, and id breaks ties so the
     * order stays stable between emissions.
     */
    @Query("SELECT * FROM media_file WHERE isDeleted = 0 ORDER BY sourceCreatedAt DESC, id DESC")
    fun observeActive(): Flow<List<MediaFileEntity>>

    @Query("SELECT * FROM scan_checkpoint WHERE collection = :collection")
    suspend fun checkpoint(collection: String): ScanCheckpointEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun saveCheckpoint(checkpoint: ScanCheckpointEntity)

    /**
     * Counts collections with a stored but unfinished checkpoint; the finished baseline row never
     * counts here.
     */
    @Query("SELECT COUNT(*) FROM scan_checkpoint WHERE complete = 0")
    suspend fun incompleteCheckpointCount(): Int
}

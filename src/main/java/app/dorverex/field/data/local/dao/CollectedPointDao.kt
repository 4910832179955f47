/*
 * Room data access for the collected_points table. The Flow queries return lists or counts, and
 * Room emits them again whenever the table changes. The suspend functions run one-off reads and
 * writes. Syncing reads the unsynced rows oldest first, then calls markAsSynced for each row so it
 * leaves the unsynced queries and counts.
 */
package app.dorverex.field.data.local.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import app.dorverex.field.data.local.entity.CollectedPointEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface CollectedPointDao {

    @Query("SELECT * FROM collected_points ORDER BY collectedAt DESC")
    fun getAllPoints(): Flow<List<CollectedPointEntity>>

    /**
     * Rows come in ascending collectedAt order, so the oldest unsynced point comes first. The
     * suspend variant below returns the same rows once, without observing the table.
     */
    @Query("SELECT * FROM collected_points WHERE isSynced = 0 ORDER BY collectedAt ASC")
    fun getUnsyncedPoints(): Flow<List<CollectedPointEntity>>

    @Query("SELECT * FROM collected_points WHERE isSynced = 0 ORDER BY collectedAt ASC")
    suspend fun getUnsyncedPointsList(): List<CollectedPointEntity>

    @Query("SELECT * FROM collected_points WHERE id = :id")
    suspend fun getPointById(id: Long): CollectedPointEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertPoint(point: CollectedPointEntity): Long

    @Update
    suspend fun updatePoint(point: CollectedPointEntity)

    @Delete
    suspend fun deletePoint(point: CollectedPointEntity)

    @Query("DELETE FROM collected_points WHERE id = :id")
    suspend fun deletePointById(id: Long)

    /**
     * COALESCE keeps the stored name when name is null, which is the default. For example, passing
     * "Well 3" renames the row, while passing null leaves the old name. An id that matches no row
     * changes nothing.
     */
    @Query("UPDATE collected_points SET isSynced = 1, syncedAt = :syncedAt, remoteId = :remoteId, syncedProjectId = :projectId, name = COALESCE(:name, name) WHERE id = :localId")
    suspend fun markAsSynced(
        localId: Long,
        syncedAt: Long,
        remoteId: Long,
        projectId: Long,
        name: String? = null
    )

    @Query("SELECT COUNT(*) FROM collected_points WHERE isSynced = 0")
    fun getUnsyncedCount(): Flow<Int>

    @Query("SELECT COUNT(*) FROM collected_points WHERE isSynced = 1")
    fun getSyncedCount(): Flow<Int>

    @Query("SELECT COUNT(*) FROM collected_points")
    fun getTotalCount(): Flow<Int>

    /**
     * Only rows with isSynced = 1 are removed, so points still waiting to sync stay in the table.
     */
    @Query("DELETE FROM collected_points WHERE isSynced = 1")
    suspend fun clearSyncedPoints()
}

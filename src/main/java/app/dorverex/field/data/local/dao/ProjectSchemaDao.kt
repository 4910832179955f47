/*
 * Room access to a per-project schema cache. upsert overwrites any conflicting row, and getSchema
 * returns the cached row or null.
 */
package app.dorverex.field.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import app.dorverex.field.data.local.entity.ProjectSchemaEntity

@Dao
interface ProjectSchemaDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(schema: ProjectSchemaEntity)

    @Query("SELECT * FROM project_schema_cache WHERE project_id = :projectId LIMIT 1")
    suspend fun getSchema(projectId: Long): ProjectSchemaEntity?
}

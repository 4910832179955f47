/*
 * Room row caching one project's schema, keyed by projectId, with object types, custom fields and
 * statuses held as JSON strings.
 */
package app.dorverex.field.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * cachedAt defaults to wall-clock milliseconds when the object is constructed, not when it is
 * stored.
 */
@Entity(tableName = "project_schema_cache")
data class ProjectSchemaEntity(
    @PrimaryKey
    val projectId: Long,

    val projectName: String? = null,

    val objectTypesJson: String,
    val customFieldsJson: String,
    val statusesJson: String,

    val cachedAt: Long = System.currentTimeMillis()
)

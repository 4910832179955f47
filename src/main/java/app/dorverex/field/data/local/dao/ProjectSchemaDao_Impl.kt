/*
 * ProjectSchemaDao implemented directly on a RoomDatabase. upsert goes through an insert adapter
 * that is built once in init. That adapter binds the entity into an INSERT OR REPLACE statement,
 * so a conflicting cached row is overwritten. getSchema prepares the SELECT, binds the project id
 * and maps at most one row back to an entity. Both methods run through performSuspending: upsert
 * as a write inside a transaction, getSchema as a read-only call without one.
 */
package app.dorverex.field.data.local.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import app.dorverex.field.data.local.entity.ProjectSchemaEntity
import kotlin.reflect.KClass

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class ProjectSchemaDao_Impl(
  __db: RoomDatabase,
) : ProjectSchemaDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfProjectSchemaEntity: EntityInsertAdapter<ProjectSchemaEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfProjectSchemaEntity = object : EntityInsertAdapter<ProjectSchemaEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `project_schema_cache` (`project_id`,`project_name`,`object_types_json`,`custom_fields_json`,`statuses_json`,`cached_at`) VALUES (?,?,?,?,?,?)"

      // Bind indexes 1 to 6 must follow the column order in createQuery. projectName is the only
      // nullable field, so it alone needs an explicit NULL bind.
      protected override fun bind(statement: SQLiteStatement, entity: ProjectSchemaEntity) {
        statement.bindLong(1, entity.projectId)
        val _tmpProjectName: String? = entity.projectName
        if (_tmpProjectName == null) {
          statement.bindNull(2)
        } else {
          statement.bindText(2, _tmpProjectName)
        }
        statement.bindText(3, entity.objectTypesJson)
        statement.bindText(4, entity.customFieldsJson)
        statement.bindText(5, entity.statusesJson)
        statement.bindLong(6, entity.cachedAt)
      }
    }
  }

  public override suspend fun upsert(schema: ProjectSchemaEntity): Unit = performSuspending(__db,
      false, true) { _connection ->
    __insertAdapterOfProjectSchemaEntity.insert(_connection, schema)
  }

  public override suspend fun getSchema(projectId: Long): ProjectSchemaEntity? {
    val _sql: String = "SELECT * FROM project_schema_cache WHERE project_id = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, projectId)
        // Columns are found by name rather than by position, so column order in the table does not
        // matter. A missing column throws instead of reading the wrong data.
        val _columnIndexOfProjectId: Int = getColumnIndexOrThrow(_stmt, "project_id")
        val _columnIndexOfProjectName: Int = getColumnIndexOrThrow(_stmt, "project_name")
        val _columnIndexOfObjectTypesJson: Int = getColumnIndexOrThrow(_stmt, "object_types_json")
        val _columnIndexOfCustomFieldsJson: Int = getColumnIndexOrThrow(_stmt, "custom_fields_json")
        val _columnIndexOfStatusesJson: Int = getColumnIndexOrThrow(_stmt, "statuses_json")
        val _columnIndexOfCachedAt: Int = getColumnIndexOrThrow(_stmt, "cached_at")
        val _result: ProjectSchemaEntity?
        if (_stmt.step()) {
          val _tmpProjectId: Long
          _tmpProjectId = _stmt.getLong(_columnIndexOfProjectId)
          val _tmpProjectName: String?
          if (_stmt.isNull(_columnIndexOfProjectName)) {
            _tmpProjectName = null
          } else {
            _tmpProjectName = _stmt.getText(_columnIndexOfProjectName)
          }
          val _tmpObjectTypesJson: String
          _tmpObjectTypesJson = _stmt.getText(_columnIndexOfObjectTypesJson)
          val _tmpCustomFieldsJson: String
          _tmpCustomFieldsJson = _stmt.getText(_columnIndexOfCustomFieldsJson)
          val _tmpStatusesJson: String
          _tmpStatusesJson = _stmt.getText(_columnIndexOfStatusesJson)
          val _tmpCachedAt: Long
          _tmpCachedAt = _stmt.getLong(_columnIndexOfCachedAt)
          _result =
              ProjectSchemaEntity(_tmpProjectId,_tmpProjectName,_tmpObjectTypesJson,_tmpCustomFieldsJson,_tmpStatusesJson,_tmpCachedAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * No type converters are listed, since every column maps directly to a Long or a String.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}

/*
 * Implements AppDatabase: supplies the table DDL for a new database, checks an opened database's
 * tables column by column against the expected layout, and wires up invalidation tracking,
 * clearing and the two DAOs. On open, Room uses the delegate from createOpenDelegate:
 * createAllTables builds a fresh file, the migrations from AppDatabase run between onPreMigrate
 * and onPostMigrate, onValidateSchema then checks the result, and onOpen starts the invalidation
 * tracker. Each DAO is created once on first request and shares this database.
 */
package app.dorverex.field.data.local

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.dropFtsSyncTriggers
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection

import app.dorverex.field.data.local.dao.CollectedPointDao
import app.dorverex.field.data.local.dao.CollectedPointDao_Impl
import app.dorverex.field.data.local.dao.ProjectSchemaDao
import app.dorverex.field.data.local.dao.ProjectSchemaDao_Impl

import java.util.LinkedHashMap

import kotlin.reflect.KClass

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "ONLY_THROW_CATEGORY",
    "LocalVariableName", "REMOVAL"])
public class AppDatabase_Impl : AppDatabase() {
  /**
   * Kotlin's default lazy is synchronized, so concurrent first calls to collectedPointDao() still
   * produce a single DAO that is reused afterwards.
   */
  private val _collectedPointDao: Lazy<CollectedPointDao> = lazy {
      CollectedPointDao_Impl(this)
  }

  private val _projectSchemaDao: Lazy<ProjectSchemaDao> = lazy {
      ProjectSchemaDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // The first argument must equal the version 5 in @Database; the first hash is also the
    // identity_hash that createAllTables stores, and Room compares the stored value with it on
    // open to catch a schema change made without a version bump.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(5,
        "d572f6a3062096d5ab9e335bf1e64c94", "70e8bc085f377dbff69bd5d6c9f18384") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // Full current layout including the columns MIGRATION_3_4 and MIGRATION_4_5 add; a new
        // install lands here directly and never runs those steps, so both paths must yield
        // identical columns.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `collected_points` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `latitude` REAL NOT NULL, `longitude` REAL NOT NULL, `accuracy` REAL, `altitude` REAL, `fix_quality` TEXT, `accuracy_basis` TEXT, `position_source` TEXT, `correction_ref` TEXT, `satellites_used` INTEGER, `hdop` REAL, `sample_count` INTEGER, `object_type_name` TEXT, `object_type_id` INTEGER, `custom_data_json` TEXT, `notes` TEXT, `photo_path` TEXT, `collected_at` INTEGER NOT NULL, `is_synced` INTEGER NOT NULL, `synced_at` INTEGER, `remote_id` INTEGER, `synced_project_id` INTEGER, `status` TEXT NOT NULL, `geometry_type` TEXT, `vertices_json` TEXT)")
        // Same table as MIGRATION_2_3 creates, so fresh and migrated databases agree.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `project_schema_cache` (`project_id` INTEGER NOT NULL, `project_name` TEXT, `object_types_json` TEXT NOT NULL, `custom_fields_json` TEXT NOT NULL, `statuses_json` TEXT NOT NULL, `cached_at` INTEGER NOT NULL, PRIMARY KEY(`project_id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // INSERT OR REPLACE keeps a single fixed-id row holding the identity hash, even when
        // tables are created again after a destructive rebuild.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'd572f6a3062096d5ab9e335bf1e64c94')")
      }

      // Drops only the two entity tables when the database is rebuilt; room_master_table stays and
      // its row is overwritten by createAllTables.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `collected_points`")
        connection.execSQL("DROP TABLE IF EXISTS `project_schema_cache`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        // Runs on every open so the tracker can observe writes to the two tracked tables.
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        // Removes full-text-search sync triggers before migrations run, so they cannot fire while
        // tables are being altered.
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Checks collected_points first, then project_schema_cache, and returns on the first
      // mismatch with the expected and found descriptions; a false result makes Room refuse to
      // open the database.
      public override fun onValidateSchema(connection: SQLiteConnection):
          RoomOpenDelegate.ValidationResult {
        val _columnsCollectedPoints: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        // Column arguments are name, declared SQL type, not-null flag, primary-key position (1 for
        // id, 0 for other columns), default value and a creation-source marker.
        _columnsCollectedPoints.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, 1))
        _columnsCollectedPoints.put("name", TableInfo.Column("name", "TEXT", true, 0, null, 1))
        _columnsCollectedPoints.put("latitude", TableInfo.Column("latitude", "REAL", true, 0, null,
            1))
        _columnsCollectedPoints.put("longitude", TableInfo.Column("longitude", "REAL", true, 0,
            null, 1))
        // A column added by ALTER TABLE without NOT NULL reads back as nullable, which is why the
        // migrated columns here carry false.
        _columnsCollectedPoints.put("accuracy", TableInfo.Column("accuracy", "REAL", false, 0, null,
            1))
        _columnsCollectedPoints.put("altitude", TableInfo.Column("altitude", "REAL", false, 0, null,
            1))
        // These seven columns come from MIGRATION_3_4, and their types must match the SQL there,
        // for example hdop REAL and satellites_used INTEGER.
        _columnsCollectedPoints.put("fix_quality", TableInfo.Column("fix_quality", "TEXT", false, 0,
            null, 1))
        _columnsCollectedPoints.put("accuracy_basis", TableInfo.Column("accuracy_basis", "TEXT",
            false, 0, null, 1))
        _columnsCollectedPoints.put("position_source", TableInfo.Column("position_source", "TEXT",
            false, 0, null, 1))
        _columnsCollectedPoints.put("correction_ref", TableInfo.Column("correction_ref", "TEXT",
            false, 0, null, 1))
        _columnsCollectedPoints.put("satellites_used", TableInfo.Column("satellites_used",
            "INTEGER", false, 0, null, 1))
        _columnsCollectedPoints.put("hdop", TableInfo.Column("hdop", "REAL", false, 0, null, 1))
        _columnsCollectedPoints.put("sample_count", TableInfo.Column("sample_count", "INTEGER",
            false, 0, null, 1))
        _columnsCollectedPoints.put("object_type_name", TableInfo.Column("object_type_name", "TEXT",
            false, 0, null, 1))
        _columnsCollectedPoints.put("object_type_id", TableInfo.Column("object_type_id", "INTEGER",
            false, 0, null, 1))
        _columnsCollectedPoints.put("custom_data_json", TableInfo.Column("custom_data_json", "TEXT",
            false, 0, null, 1))
        _columnsCollectedPoints.put("notes", TableInfo.Column("notes", "TEXT", false, 0, null, 1))
        _columnsCollectedPoints.put("photo_path", TableInfo.Column("photo_path", "TEXT", false, 0,
            null, 1))
        _columnsCollectedPoints.put("collected_at", TableInfo.Column("collected_at", "INTEGER", true,
            0, null, 1))
        _columnsCollectedPoints.put("is_synced", TableInfo.Column("is_synced", "INTEGER", true, 0,
            null, 1))
        _columnsCollectedPoints.put("synced_at", TableInfo.Column("synced_at", "INTEGER", false, 0,
            null, 1))
        _columnsCollectedPoints.put("remote_id", TableInfo.Column("remote_id", "INTEGER", false, 0,
            null, 1))
        _columnsCollectedPoints.put("synced_project_id", TableInfo.Column("synced_project_id",
            "INTEGER", false, 0, null, 1))
        _columnsCollectedPoints.put("status", TableInfo.Column("status", "TEXT", true, 0, null, 1))
        // geometry_type and vertices_json come from MIGRATION_4_5 and stay nullable to match rows
        // stored before that step.
        _columnsCollectedPoints.put("geometry_type", TableInfo.Column("geometry_type", "TEXT", false,
            0, null, 1))
        _columnsCollectedPoints.put("vertices_json", TableInfo.Column("vertices_json", "TEXT", false,
            0, null, 1))
        // Both sets stay empty because the entity declares neither foreign keys nor indices.
        val _foreignKeysCollectedPoints: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCollectedPoints: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoCollectedPoints: TableInfo = TableInfo("collected_points", _columnsCollectedPoints,
            _foreignKeysCollectedPoints, _indicesCollectedPoints)
        // read inspects the live table through the open connection; the comparison covers every
        // column's type, nullability and key position, so a migration that leaves any of these
        // different fails here.
        val _existingCollectedPoints: TableInfo = read(connection, "collected_points")
        if (!_infoCollectedPoints.equals(_existingCollectedPoints)) {
          // The message names the table and its entity class and prints both layouts, so a failing
          // migration can be diagnosed from the log.
          return RoomOpenDelegate.ValidationResult(false,
              """
              |collected_points(app.dorverex.field.data.local.entity.CollectedPointEntity).
              | Expected:
              |""".trimMargin() + _infoCollectedPoints + """
              |
              | Found:
              |""".trimMargin() + _existingCollectedPoints)
        }
        val _columnsProjectSchemaCache: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        // project_id is the only primary-key column, matching PRIMARY KEY(`project_id`) in
        // MIGRATION_2_3.
        _columnsProjectSchemaCache.put("project_id", TableInfo.Column("project_id", "INTEGER", true,
            1, null, 1))
        _columnsProjectSchemaCache.put("project_name", TableInfo.Column("project_name", "TEXT",
            false, 0, null, 1))
        _columnsProjectSchemaCache.put("object_types_json",
            TableInfo.Column("object_types_json", "TEXT", true, 0, null, 1))
        _columnsProjectSchemaCache.put("custom_fields_json",
            TableInfo.Column("custom_fields_json", "TEXT", true, 0, null, 1))
        _columnsProjectSchemaCache.put("statuses_json", TableInfo.Column("statuses_json", "TEXT",
            true, 0, null, 1))
        _columnsProjectSchemaCache.put("cached_at", TableInfo.Column("cached_at", "INTEGER", true,
            0, null, 1))
        val _foreignKeysProjectSchemaCache: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesProjectSchemaCache: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoProjectSchemaCache: TableInfo = TableInfo("project_schema_cache",
            _columnsProjectSchemaCache, _foreignKeysProjectSchemaCache, _indicesProjectSchemaCache)
        val _existingProjectSchemaCache: TableInfo = read(connection, "project_schema_cache")
        if (!_infoProjectSchemaCache.equals(_existingProjectSchemaCache)) {
          return RoomOpenDelegate.ValidationResult(false,
              """
              |project_schema_cache(app.dorverex.field.data.local.entity.ProjectSchemaEntity).
              | Expected:
              |""".trimMargin() + _infoProjectSchemaCache + """
              |
              | Found:
              |""".trimMargin() + _existingProjectSchemaCache)
        }
        // Reached only when both tables match their expected layouts.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    // No FTS shadow tables and no views, so both maps stay empty and only the two real tables are
    // tracked.
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, MutableSet<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "collected_points",
        "project_schema_cache")
  }

  public override fun clearAllTables() {
    // false because neither table declares foreign keys, so no constraint handling is needed while
    // rows are deleted from both tables.
    super.performClear(false, "collected_points", "project_schema_cache")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    // Maps each DAO to the type converters its implementation needs, so Room can check on build
    // that they are supplied.
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(CollectedPointDao::class, CollectedPointDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ProjectSchemaDao::class, ProjectSchemaDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    // Empty because no auto migrations are declared; schema steps come only from the manual
    // migrations added in getInstance.
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override
      fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>,
      AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Forces the lazy value, so callers receive the same DAO object on every call.
   */
  public override fun collectedPointDao(): CollectedPointDao = _collectedPointDao.value

  public override fun projectSchemaDao(): ProjectSchemaDao = _projectSchemaDao.value
}

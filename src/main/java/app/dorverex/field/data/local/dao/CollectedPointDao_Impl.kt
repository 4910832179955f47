/*
 * Stores CollectedPointEntity rows in the collected_points table of a RoomDatabase and reads them
 * back. The init block builds one adapter each for insert, delete and update, and their bind
 * methods turn an entity into numbered statement parameters. The suspend write methods run those
 * adapters, or their own SQL, on a writable connection inside a transaction through
 * performSuspending. Reads either return once on a read-only connection or return a Flow from
 * createFlow, which runs the query again whenever collected_points is invalidated, so writes
 * through the same database make observing flows emit again. Every reader maps columns by name
 * into the entity's 26-argument constructor and closes its statement in a finally block.
 */
package app.dorverex.field.data.local.dao

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

import app.dorverex.field.data.local.entity.CollectedPointEntity

import kotlin.reflect.KClass

import kotlinx.coroutines.flow.Flow

/**
 * Takes the database once in its constructor and keeps it for every call. The three adapters are
 * built once and reused, so each SQL string and its bind order stay fixed for the whole life of
 * the object.
 */
@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL")
public class CollectedPointDao_Impl(
  __db: RoomDatabase,
) : CollectedPointDao {
  /**
   * The single database that every method here runs against. Writes made through it mark
   * collected_points as changed, and that change is what makes the flows returned by the read
   * methods run their queries again.
   */
  private val __db: RoomDatabase

  /**
   * Writes all 26 columns of a new row and reports the row id SQLite gives back for it. Only
   * insertPoint uses it.
   */
  private val __insertAdapterOfCollectedPointEntity: EntityInsertAdapter<CollectedPointEntity>

  /**
   * Deletes the row that matches an entity's id. None of the entity's other fields are read.
   */
  private val __deleteAdapterOfCollectedPointEntity: EntityDeleteOrUpdateAdapter<CollectedPointEntity>

  /**
   * Overwrites every column of the row whose id equals the entity's id. Only updatePoint uses it.
   */
  private val __updateAdapterOfCollectedPointEntity: EntityDeleteOrUpdateAdapter<CollectedPointEntity>
  /**
   * The adapters are built here rather than on each call, so every insert, delete and update
   * reuses one SQL string and one bind routine. The column order in each string must match the
   * index order in its bind method; if one is edited, the other has to change with it.
   */
  init {
    this.__db = __db
    this.__insertAdapterOfCollectedPointEntity = object : EntityInsertAdapter<CollectedPointEntity>() {
      // The column list and the 26 placeholders are positional: placeholder n receives whatever
      // bind writes at index n, so adding or reordering a column means changing this string and
      // bind together. nullif(?, 0) turns an id of 0 into NULL before it reaches the id column,
      // while any other id, such as 42, is written as given. The statement has no conflict clause,
      // so a row that breaks a table constraint aborts the insert and the error reaches the
      // caller.
      protected override fun createQuery(): String =
          "INSERT INTO `collected_points` (`id`,`name`,`latitude`,`longitude`,`accuracy`,`altitude`,`fix_quality`,`accuracy_basis`,`position_source`,`correction_ref`,`satellites_used`,`hdop`,`sample_count`,`object_type_name`,`object_type_id`,`custom_data_json`,`notes`,`photo_path`,`collected_at`,`is_synced`,`synced_at`,`remote_id`,`synced_project_id`,`status`,`geometry_type`,`vertices_json`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Each nullable field is read into a local once. It is then bound as NULL, or converted
      // where needed and bound. Non-null fields such as name, latitude, longitude, collectedAt and
      // status are bound directly. Parameter indices start at 1, as SQLite numbers them.
      protected override fun bind(statement: SQLiteStatement, entity: CollectedPointEntity) {
        // The raw id is bound here. The nullif in the SQL, not this line, decides whether 0
        // becomes NULL.
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.name)
        statement.bindDouble(3, entity.latitude)
        statement.bindDouble(4, entity.longitude)
        // The statement binds only doubles, so Float values are widened to Double. An accuracy of
        // 4.5f is written as 4.5, and the readers narrow it back with toFloat, which returns the
        // same Float.
        val _tmpAccuracy: Float? = entity.accuracy
        if (_tmpAccuracy == null) {
          statement.bindNull(5)
        } else {
          statement.bindDouble(5, _tmpAccuracy.toDouble())
        }
        // altitude is already a Double, so the only choice here is between NULL and the value.
        val _tmpAltitude: Double? = entity.altitude
        if (_tmpAltitude == null) {
          statement.bindNull(6)
        } else {
          statement.bindDouble(6, _tmpAltitude)
        }
        // Text fields have no empty-string handling. An empty string is stored as text, and only a
        // Kotlin null becomes SQL NULL.
        val _tmpFixQuality: String? = entity.fixQuality
        if (_tmpFixQuality == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpFixQuality)
        }
        val _tmpAccuracyBasis: String? = entity.accuracyBasis
        if (_tmpAccuracyBasis == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpAccuracyBasis)
        }
        val _tmpPositionSource: String? = entity.positionSource
        if (_tmpPositionSource == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpPositionSource)
        }
        val _tmpCorrectionRef: String? = entity.correctionRef
        if (_tmpCorrectionRef == null) {
          statement.bindNull(10)
        } else {
          statement.bindText(10, _tmpCorrectionRef)
        }
        // Int counts are widened to Long for bindLong. The readers narrow them back with toInt.
        val _tmpSatellitesUsed: Int? = entity.satellitesUsed
        if (_tmpSatellitesUsed == null) {
          statement.bindNull(11)
        } else {
          statement.bindLong(11, _tmpSatellitesUsed.toLong())
        }
        // hdop takes the same Float-to-Double path as accuracy.
        val _tmpHdop: Float? = entity.hdop
        if (_tmpHdop == null) {
          statement.bindNull(12)
        } else {
          statement.bindDouble(12, _tmpHdop.toDouble())
        }
        val _tmpSampleCount: Int? = entity.sampleCount
        if (_tmpSampleCount == null) {
          statement.bindNull(13)
        } else {
          statement.bindLong(13, _tmpSampleCount.toLong())
        }
        val _tmpObjectTypeName: String? = entity.objectTypeName
        if (_tmpObjectTypeName == null) {
          statement.bindNull(14)
        } else {
          statement.bindText(14, _tmpObjectTypeName)
        }
        val _tmpObjectTypeId: Long? = entity.objectTypeId
        if (_tmpObjectTypeId == null) {
          statement.bindNull(15)
        } else {
          statement.bindLong(15, _tmpObjectTypeId)
        }
        // The JSON columns, custom data here and vertices at index 26, are stored as plain text.
        // Nothing in this class parses or checks their contents.
        val _tmpCustomDataJson: String? = entity.customDataJson
        if (_tmpCustomDataJson == null) {
          statement.bindNull(16)
        } else {
          statement.bindText(16, _tmpCustomDataJson)
        }
        val _tmpNotes: String? = entity.notes
        if (_tmpNotes == null) {
          statement.bindNull(17)
        } else {
          statement.bindText(17, _tmpNotes)
        }
        // The photo path is stored only as text. Nothing here reads or checks the file it names.
        val _tmpPhotoPath: String? = entity.photoPath
        if (_tmpPhotoPath == null) {
          statement.bindNull(18)
        } else {
          statement.bindText(18, _tmpPhotoPath)
        }
        // collectedAt is non-null and bound as a Long. The readers sort by this column: newest
        // first in getAllPoints, oldest first in the unsynced queries.
        statement.bindLong(19, entity.collectedAt)
        // The Boolean is stored as an integer, true as 1 and false as 0. Only these two values are
        // written here. The counting queries depend on that, because they test is_synced = 0 and
        // is_synced = 1 separately.
        val _tmp: Int = if (entity.isSynced) 1 else 0
        statement.bindLong(20, _tmp.toLong())
        // syncedAt, remoteId and syncedProjectId are the three columns that markAsSynced also
        // fills. A null here is stored as NULL until markAsSynced writes a value, and that call
        // leaves the point's other columns alone.
        val _tmpSyncedAt: Long? = entity.syncedAt
        if (_tmpSyncedAt == null) {
          statement.bindNull(21)
        } else {
          statement.bindLong(21, _tmpSyncedAt)
        }
        val _tmpRemoteId: Long? = entity.remoteId
        if (_tmpRemoteId == null) {
          statement.bindNull(22)
        } else {
          statement.bindLong(22, _tmpRemoteId)
        }
        val _tmpSyncedProjectId: Long? = entity.syncedProjectId
        if (_tmpSyncedProjectId == null) {
          statement.bindNull(23)
        } else {
          statement.bindLong(23, _tmpSyncedProjectId)
        }
        // status is non-null and stored as text, unchanged. The readers call getText on it without
        // a null check.
        statement.bindText(24, entity.status)
        // geometryType and verticesJson are the last two columns and must stay at indices 25 and
        // 26, matching the end of the column list.
        val _tmpGeometryType: String? = entity.geometryType
        if (_tmpGeometryType == null) {
          statement.bindNull(25)
        } else {
          statement.bindText(25, _tmpGeometryType)
        }
        val _tmpVerticesJson: String? = entity.verticesJson
        if (_tmpVerticesJson == null) {
          statement.bindNull(26)
        } else {
          statement.bindText(26, _tmpVerticesJson)
        }
      }
    }
    // Matches on id alone. If no row has that id, the statement changes nothing and raises no
    // error.
    this.__deleteAdapterOfCollectedPointEntity = object :
        EntityDeleteOrUpdateAdapter<CollectedPointEntity>() {
      protected override fun createQuery(): String = "DELETE FROM `collected_points` WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: CollectedPointEntity) {
        // The DELETE has a single placeholder, so the id is the only value bound.
        statement.bindLong(1, entity.id)
      }
    }
    // Shares the base type with the delete adapter, but its statement sets every column and binds
    // 27 parameters.
    this.__updateAdapterOfCollectedPointEntity = object :
        EntityDeleteOrUpdateAdapter<CollectedPointEntity>() {
      // UPDATE OR ABORT stops this statement and undoes its own changes if a constraint fails.
      // Placeholders 1 to 26 carry the new column values in the same order as the insert, and
      // placeholder 27 is the WHERE id. Unlike the insert, there is no nullif here, so an entity
      // with id 0 matches only a row whose id is literally 0.
      protected override fun createQuery(): String = "UPDATE OR ABORT `collected_points` SET `id` = ?,`name` = ?,`latitude` = ?,`longitude` = ?,`accuracy` = ?,`altitude` = ?,`fix_quality` = ?,`accuracy_basis` = ?,`position_source` = ?,`correction_ref` = ?,`satellites_used` = ?,`hdop` = ?,`sample_count` = ?,`object_type_name` = ?,`object_type_id` = ?,`custom_data_json` = ?,`notes` = ?,`photo_path` = ?,`collected_at` = ?,`is_synced` = ?,`synced_at` = ?,`remote_id` = ?,`synced_project_id` = ?,`status` = ?,`geometry_type` = ?,`vertices_json` = ? WHERE `id` = ?"

      // Indices 1 to 26 are bound exactly as in the insert adapter, and index 27 receives the id
      // again for the WHERE clause. The first 26 indices of the two bind routines must stay
      // identical.
      protected override fun bind(statement: SQLiteStatement, entity: CollectedPointEntity) {
        // `id` is written back to itself. This index and 27 get the same value, so the row's id
        // never changes here.
        statement.bindLong(1, entity.id)
        // Name, latitude and longitude are always overwritten, because the entity carries non-null
        // values for them.
        statement.bindText(2, entity.name)
        statement.bindDouble(3, entity.latitude)
        statement.bindDouble(4, entity.longitude)
        // A null in the entity stores NULL. An update built from a partly filled entity therefore
        // erases any column left null, rather than keeping its stored value.
        val _tmpAccuracy: Float? = entity.accuracy
        if (_tmpAccuracy == null) {
          statement.bindNull(5)
        } else {
          statement.bindDouble(5, _tmpAccuracy.toDouble())
        }
        val _tmpAltitude: Double? = entity.altitude
        if (_tmpAltitude == null) {
          statement.bindNull(6)
        } else {
          statement.bindDouble(6, _tmpAltitude)
        }
        val _tmpFixQuality: String? = entity.fixQuality
        if (_tmpFixQuality == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpFixQuality)
        }
        val _tmpAccuracyBasis: String? = entity.accuracyBasis
        if (_tmpAccuracyBasis == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpAccuracyBasis)
        }
        val _tmpPositionSource: String? = entity.positionSource
        if (_tmpPositionSource == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpPositionSource)
        }
        val _tmpCorrectionRef: String? = entity.correctionRef
        if (_tmpCorrectionRef == null) {
          statement.bindNull(10)
        } else {
          statement.bindText(10, _tmpCorrectionRef)
        }
        val _tmpSatellitesUsed: Int? = entity.satellitesUsed
        if (_tmpSatellitesUsed == null) {
          statement.bindNull(11)
        } else {
          statement.bindLong(11, _tmpSatellitesUsed.toLong())
        }
        val _tmpHdop: Float? = entity.hdop
        if (_tmpHdop == null) {
          statement.bindNull(12)
        } else {
          statement.bindDouble(12, _tmpHdop.toDouble())
        }
        val _tmpSampleCount: Int? = entity.sampleCount
        if (_tmpSampleCount == null) {
          statement.bindNull(13)
        } else {
          statement.bindLong(13, _tmpSampleCount.toLong())
        }
        val _tmpObjectTypeName: String? = entity.objectTypeName
        if (_tmpObjectTypeName == null) {
          statement.bindNull(14)
        } else {
          statement.bindText(14, _tmpObjectTypeName)
        }
        val _tmpObjectTypeId: Long? = entity.objectTypeId
        if (_tmpObjectTypeId == null) {
          statement.bindNull(15)
        } else {
          statement.bindLong(15, _tmpObjectTypeId)
        }
        val _tmpCustomDataJson: String? = entity.customDataJson
        if (_tmpCustomDataJson == null) {
          statement.bindNull(16)
        } else {
          statement.bindText(16, _tmpCustomDataJson)
        }
        val _tmpNotes: String? = entity.notes
        if (_tmpNotes == null) {
          statement.bindNull(17)
        } else {
          statement.bindText(17, _tmpNotes)
        }
        val _tmpPhotoPath: String? = entity.photoPath
        if (_tmpPhotoPath == null) {
          statement.bindNull(18)
        } else {
          statement.bindText(18, _tmpPhotoPath)
        }
        // collectedAt is overwritten too, so an update that changes it moves the point within the
        // ordered lists.
        statement.bindLong(19, entity.collectedAt)
        // isSynced is written as well. An entity with isSynced false turns a synced row back into
        // an unsynced one and moves it into the unsynced queries and counts.
        val _tmp: Int = if (entity.isSynced) 1 else 0
        statement.bindLong(20, _tmp.toLong())
        // The sync fields are written from the entity as they are. An entity holding null sync
        // values clears what markAsSynced stored.
        val _tmpSyncedAt: Long? = entity.syncedAt
        if (_tmpSyncedAt == null) {
          statement.bindNull(21)
        } else {
          statement.bindLong(21, _tmpSyncedAt)
        }
        val _tmpRemoteId: Long? = entity.remoteId
        if (_tmpRemoteId == null) {
          statement.bindNull(22)
        } else {
          statement.bindLong(22, _tmpRemoteId)
        }
        val _tmpSyncedProjectId: Long? = entity.syncedProjectId
        if (_tmpSyncedProjectId == null) {
          statement.bindNull(23)
        } else {
          statement.bindLong(23, _tmpSyncedProjectId)
        }
        statement.bindText(24, entity.status)
        val _tmpGeometryType: String? = entity.geometryType
        if (_tmpGeometryType == null) {
          statement.bindNull(25)
        } else {
          statement.bindText(25, _tmpGeometryType)
        }
        val _tmpVerticesJson: String? = entity.verticesJson
        if (_tmpVerticesJson == null) {
          statement.bindNull(26)
        } else {
          statement.bindText(26, _tmpVerticesJson)
        }
        // Index 27 fills WHERE `id` = ?. With id 7, only the row with id 7 changes; if there is
        // none, zero rows change and no error is raised.
        statement.bindLong(27, entity.id)
      }
    }
  }

  /**
   * Runs the insert on a writable connection inside a transaction and returns the row id SQLite
   * reports for the new row. If the insert throws, the exception reaches the caller and the
   * transaction is not committed.
   */
  public override suspend fun insertPoint(point: CollectedPointEntity): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfCollectedPointEntity.insertAndReturnId(_connection, point)
    // The returned id can be passed to getPointById, deletePointById or markAsSynced to address
    // this same row.
    _result
  }

  /**
   * Deletes inside a write transaction using only point.id, so even a stale copy of the entity
   * removes the current row with that id. The method returns nothing, so the caller cannot tell
   * whether a row was removed.
   */
  public override suspend fun deletePoint(point: CollectedPointEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __deleteAdapterOfCollectedPointEntity.handle(_connection, point)
  }

  /**
   * Replaces every stored field of the row with point.id inside a write transaction. The method
   * returns nothing, so a missing row goes unnoticed; callers that need the stored state
   * afterwards can read it with getPointById.
   */
  public override suspend fun updatePoint(point: CollectedPointEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfCollectedPointEntity.handle(_connection, point)
  }

  /**
   * Returns a Flow that runs the query when collected and again each time collected_points is
   * invalidated, emitting a new list each time. Rows come newest first by collected_at. An empty
   * table emits an empty list, never null.
   */
  public override fun getAllPoints(): Flow<List<CollectedPointEntity>> {
    // SELECT * returns every column. The reader below finds each column by name, so the column
    // order in the table does not matter.
    val _sql: String = "SELECT * FROM collected_points ORDER BY collected_at DESC"
    // The false argument runs the query outside a transaction. The table name array lists the
    // table whose changes make the query run again.
    return createFlow(__db, false, arrayOf("collected_points")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // getColumnIndexOrThrow throws if the result lacks the named column. A table missing any
        // of these 26 columns therefore fails on the first run instead of reading the wrong data.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfLatitude: Int = getColumnIndexOrThrow(_stmt, "latitude")
        val _columnIndexOfLongitude: Int = getColumnIndexOrThrow(_stmt, "longitude")
        val _columnIndexOfAccuracy: Int = getColumnIndexOrThrow(_stmt, "accuracy")
        val _columnIndexOfAltitude: Int = getColumnIndexOrThrow(_stmt, "altitude")
        val _columnIndexOfFixQuality: Int = getColumnIndexOrThrow(_stmt, "fix_quality")
        val _columnIndexOfAccuracyBasis: Int = getColumnIndexOrThrow(_stmt, "accuracy_basis")
        val _columnIndexOfPositionSource: Int = getColumnIndexOrThrow(_stmt, "position_source")
        val _columnIndexOfCorrectionRef: Int = getColumnIndexOrThrow(_stmt, "correction_ref")
        val _columnIndexOfSatellitesUsed: Int = getColumnIndexOrThrow(_stmt, "satellites_used")
        val _columnIndexOfHdop: Int = getColumnIndexOrThrow(_stmt, "hdop")
        val _columnIndexOfSampleCount: Int = getColumnIndexOrThrow(_stmt, "sample_count")
        val _columnIndexOfObjectTypeName: Int = getColumnIndexOrThrow(_stmt, "object_type_name")
        val _columnIndexOfObjectTypeId: Int = getColumnIndexOrThrow(_stmt, "object_type_id")
        val _columnIndexOfCustomDataJson: Int = getColumnIndexOrThrow(_stmt, "custom_data_json")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _columnIndexOfPhotoPath: Int = getColumnIndexOrThrow(_stmt, "photo_path")
        val _columnIndexOfCollectedAt: Int = getColumnIndexOrThrow(_stmt, "collected_at")
        val _columnIndexOfIsSynced: Int = getColumnIndexOrThrow(_stmt, "is_synced")
        val _columnIndexOfSyncedAt: Int = getColumnIndexOrThrow(_stmt, "synced_at")
        val _columnIndexOfRemoteId: Int = getColumnIndexOrThrow(_stmt, "remote_id")
        val _columnIndexOfSyncedProjectId: Int = getColumnIndexOrThrow(_stmt, "synced_project_id")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfGeometryType: Int = getColumnIndexOrThrow(_stmt, "geometry_type")
        val _columnIndexOfVerticesJson: Int = getColumnIndexOrThrow(_stmt, "vertices_json")
        // A new list is built on every run, so each emission is a separate list object.
        val _result: MutableList<CollectedPointEntity> = mutableListOf()
        // step() returns false after the last row. With no rows, the loop body never runs and the
        // list stays empty.
        while (_stmt.step()) {
          val _item: CollectedPointEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpName: String
          // name is read with getText and no null check, which matches the non-null String
          // property. The same holds for status further down.
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpLatitude: Double
          _tmpLatitude = _stmt.getDouble(_columnIndexOfLatitude)
          val _tmpLongitude: Double
          _tmpLongitude = _stmt.getDouble(_columnIndexOfLongitude)
          val _tmpAccuracy: Float?
          if (_stmt.isNull(_columnIndexOfAccuracy)) {
            _tmpAccuracy = null
          } else {
            // The Double is narrowed to Float, and any digits beyond Float precision are lost. A
            // stored 4.5 comes back as 4.5f.
            _tmpAccuracy = _stmt.getDouble(_columnIndexOfAccuracy).toFloat()
          }
          val _tmpAltitude: Double?
          if (_stmt.isNull(_columnIndexOfAltitude)) {
            _tmpAltitude = null
          } else {
            _tmpAltitude = _stmt.getDouble(_columnIndexOfAltitude)
          }
          val _tmpFixQuality: String?
          if (_stmt.isNull(_columnIndexOfFixQuality)) {
            _tmpFixQuality = null
          } else {
            _tmpFixQuality = _stmt.getText(_columnIndexOfFixQuality)
          }
          val _tmpAccuracyBasis: String?
          if (_stmt.isNull(_columnIndexOfAccuracyBasis)) {
            _tmpAccuracyBasis = null
          } else {
            _tmpAccuracyBasis = _stmt.getText(_columnIndexOfAccuracyBasis)
          }
          val _tmpPositionSource: String?
          if (_stmt.isNull(_columnIndexOfPositionSource)) {
            _tmpPositionSource = null
          } else {
            _tmpPositionSource = _stmt.getText(_columnIndexOfPositionSource)
          }
          val _tmpCorrectionRef: String?
          if (_stmt.isNull(_columnIndexOfCorrectionRef)) {
            _tmpCorrectionRef = null
          } else {
            _tmpCorrectionRef = _stmt.getText(_columnIndexOfCorrectionRef)
          }
          val _tmpSatellitesUsed: Int?
          if (_stmt.isNull(_columnIndexOfSatellitesUsed)) {
            _tmpSatellitesUsed = null
          } else {
            // toInt keeps only the low 32 bits. A stored value above Int.MAX_VALUE, such as
            // 4294967297, reads back as 1.
            _tmpSatellitesUsed = _stmt.getLong(_columnIndexOfSatellitesUsed).toInt()
          }
          val _tmpHdop: Float?
          if (_stmt.isNull(_columnIndexOfHdop)) {
            _tmpHdop = null
          } else {
            _tmpHdop = _stmt.getDouble(_columnIndexOfHdop).toFloat()
          }
          val _tmpSampleCount: Int?
          if (_stmt.isNull(_columnIndexOfSampleCount)) {
            _tmpSampleCount = null
          } else {
            _tmpSampleCount = _stmt.getLong(_columnIndexOfSampleCount).toInt()
          }
          val _tmpObjectTypeName: String?
          if (_stmt.isNull(_columnIndexOfObjectTypeName)) {
            _tmpObjectTypeName = null
          } else {
            _tmpObjectTypeName = _stmt.getText(_columnIndexOfObjectTypeName)
          }
          val _tmpObjectTypeId: Long?
          if (_stmt.isNull(_columnIndexOfObjectTypeId)) {
            _tmpObjectTypeId = null
          } else {
            _tmpObjectTypeId = _stmt.getLong(_columnIndexOfObjectTypeId)
          }
          val _tmpCustomDataJson: String?
          if (_stmt.isNull(_columnIndexOfCustomDataJson)) {
            _tmpCustomDataJson = null
          } else {
            _tmpCustomDataJson = _stmt.getText(_columnIndexOfCustomDataJson)
          }
          val _tmpNotes: String?
          if (_stmt.isNull(_columnIndexOfNotes)) {
            _tmpNotes = null
          } else {
            _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          }
          val _tmpPhotoPath: String?
          if (_stmt.isNull(_columnIndexOfPhotoPath)) {
            _tmpPhotoPath = null
          } else {
            _tmpPhotoPath = _stmt.getText(_columnIndexOfPhotoPath)
          }
          val _tmpCollectedAt: Long
          _tmpCollectedAt = _stmt.getLong(_columnIndexOfCollectedAt)
          val _tmp: Int
          // is_synced is read as a Long and narrowed to Int before the test.
          _tmp = _stmt.getLong(_columnIndexOfIsSynced).toInt()
          val _tmpIsSynced: Boolean
          // Any non-zero value reads as true and 0 reads as false, so a stored 1 gives true.
          _tmpIsSynced = _tmp != 0
          val _tmpSyncedAt: Long?
          if (_stmt.isNull(_columnIndexOfSyncedAt)) {
            _tmpSyncedAt = null
          } else {
            _tmpSyncedAt = _stmt.getLong(_columnIndexOfSyncedAt)
          }
          val _tmpRemoteId: Long?
          if (_stmt.isNull(_columnIndexOfRemoteId)) {
            _tmpRemoteId = null
          } else {
            _tmpRemoteId = _stmt.getLong(_columnIndexOfRemoteId)
          }
          val _tmpSyncedProjectId: Long?
          if (_stmt.isNull(_columnIndexOfSyncedProjectId)) {
            _tmpSyncedProjectId = null
          } else {
            _tmpSyncedProjectId = _stmt.getLong(_columnIndexOfSyncedProjectId)
          }
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpGeometryType: String?
          if (_stmt.isNull(_columnIndexOfGeometryType)) {
            _tmpGeometryType = null
          } else {
            _tmpGeometryType = _stmt.getText(_columnIndexOfGeometryType)
          }
          val _tmpVerticesJson: String?
          if (_stmt.isNull(_columnIndexOfVerticesJson)) {
            _tmpVerticesJson = null
          } else {
            _tmpVerticesJson = _stmt.getText(_columnIndexOfVerticesJson)
          }
          // The arguments are positional and must follow the order of the entity constructor's
          // parameters. Swapping two nullable String arguments still compiles, but each value then
          // lands in the other's field.
          _item = CollectedPointEntity(_tmpId,_tmpName,_tmpLatitude,_tmpLongitude,_tmpAccuracy,_tmpAltitude,_tmpFixQuality,_tmpAccuracyBasis,_tmpPositionSource,_tmpCorrectionRef,_tmpSatellitesUsed,_tmpHdop,_tmpSampleCount,_tmpObjectTypeName,_tmpObjectTypeId,_tmpCustomDataJson,_tmpNotes,_tmpPhotoPath,_tmpCollectedAt,_tmpIsSynced,_tmpSyncedAt,_tmpRemoteId,_tmpSyncedProjectId,_tmpStatus,_tmpGeometryType,_tmpVerticesJson)
          // Rows are appended in the order step() returns them, which is the ORDER BY order of the
          // query.
          _result.add(_item)
        }
        // The list is the block's result and becomes one emission of the flow.
        _result
      } finally {
        // Closing the statement in finally releases it whether the loop finishes or throws.
        _stmt.close()
      }
    }
  }

  /**
   * Uses the same mapping as getAllPoints, but keeps only rows with is_synced = 0 and orders them
   * oldest first, so the first element is the earliest collected point still unsynced. Rows with
   * any other is_synced value, including 1, are left out.
   */
  public override fun getUnsyncedPoints(): Flow<List<CollectedPointEntity>> {
    // ASC puts the smallest collected_at first: of points collected at times 100 and 200, the
    // point at 100 comes first.
    val _sql: String = "SELECT * FROM collected_points WHERE is_synced = 0 ORDER BY collected_at ASC"
    // The query runs again on any change to collected_points. After markAsSynced, the next
    // emission no longer contains that row.
    return createFlow(__db, false, arrayOf("collected_points")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfLatitude: Int = getColumnIndexOrThrow(_stmt, "latitude")
        val _columnIndexOfLongitude: Int = getColumnIndexOrThrow(_stmt, "longitude")
        val _columnIndexOfAccuracy: Int = getColumnIndexOrThrow(_stmt, "accuracy")
        val _columnIndexOfAltitude: Int = getColumnIndexOrThrow(_stmt, "altitude")
        val _columnIndexOfFixQuality: Int = getColumnIndexOrThrow(_stmt, "fix_quality")
        val _columnIndexOfAccuracyBasis: Int = getColumnIndexOrThrow(_stmt, "accuracy_basis")
        val _columnIndexOfPositionSource: Int = getColumnIndexOrThrow(_stmt, "position_source")
        val _columnIndexOfCorrectionRef: Int = getColumnIndexOrThrow(_stmt, "correction_ref")
        val _columnIndexOfSatellitesUsed: Int = getColumnIndexOrThrow(_stmt, "satellites_used")
        val _columnIndexOfHdop: Int = getColumnIndexOrThrow(_stmt, "hdop")
        val _columnIndexOfSampleCount: Int = getColumnIndexOrThrow(_stmt, "sample_count")
        val _columnIndexOfObjectTypeName: Int = getColumnIndexOrThrow(_stmt, "object_type_name")
        val _columnIndexOfObjectTypeId: Int = getColumnIndexOrThrow(_stmt, "object_type_id")
        val _columnIndexOfCustomDataJson: Int = getColumnIndexOrThrow(_stmt, "custom_data_json")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _columnIndexOfPhotoPath: Int = getColumnIndexOrThrow(_stmt, "photo_path")
        val _columnIndexOfCollectedAt: Int = getColumnIndexOrThrow(_stmt, "collected_at")
        val _columnIndexOfIsSynced: Int = getColumnIndexOrThrow(_stmt, "is_synced")
        val _columnIndexOfSyncedAt: Int = getColumnIndexOrThrow(_stmt, "synced_at")
        val _columnIndexOfRemoteId: Int = getColumnIndexOrThrow(_stmt, "remote_id")
        val _columnIndexOfSyncedProjectId: Int = getColumnIndexOrThrow(_stmt, "synced_project_id")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfGeometryType: Int = getColumnIndexOrThrow(_stmt, "geometry_type")
        val _columnIndexOfVerticesJson: Int = getColumnIndexOrThrow(_stmt, "vertices_json")
        // The list starts empty on each run, so once every point is synced the flow emits an empty
        // list.
        val _result: MutableList<CollectedPointEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: CollectedPointEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpLatitude: Double
          _tmpLatitude = _stmt.getDouble(_columnIndexOfLatitude)
          val _tmpLongitude: Double
          _tmpLongitude = _stmt.getDouble(_columnIndexOfLongitude)
          val _tmpAccuracy: Float?
          if (_stmt.isNull(_columnIndexOfAccuracy)) {
            _tmpAccuracy = null
          } else {
            _tmpAccuracy = _stmt.getDouble(_columnIndexOfAccuracy).toFloat()
          }
          val _tmpAltitude: Double?
          if (_stmt.isNull(_columnIndexOfAltitude)) {
            _tmpAltitude = null
          } else {
            _tmpAltitude = _stmt.getDouble(_columnIndexOfAltitude)
          }
          val _tmpFixQuality: String?
          if (_stmt.isNull(_columnIndexOfFixQuality)) {
            _tmpFixQuality = null
          } else {
            _tmpFixQuality = _stmt.getText(_columnIndexOfFixQuality)
          }
          val _tmpAccuracyBasis: String?
          if (_stmt.isNull(_columnIndexOfAccuracyBasis)) {
            _tmpAccuracyBasis = null
          } else {
            _tmpAccuracyBasis = _stmt.getText(_columnIndexOfAccuracyBasis)
          }
          val _tmpPositionSource: String?
          if (_stmt.isNull(_columnIndexOfPositionSource)) {
            _tmpPositionSource = null
          } else {
            _tmpPositionSource = _stmt.getText(_columnIndexOfPositionSource)
          }
          val _tmpCorrectionRef: String?
          if (_stmt.isNull(_columnIndexOfCorrectionRef)) {
            _tmpCorrectionRef = null
          } else {
            _tmpCorrectionRef = _stmt.getText(_columnIndexOfCorrectionRef)
          }
          val _tmpSatellitesUsed: Int?
          if (_stmt.isNull(_columnIndexOfSatellitesUsed)) {
            _tmpSatellitesUsed = null
          } else {
            _tmpSatellitesUsed = _stmt.getLong(_columnIndexOfSatellitesUsed).toInt()
          }
          val _tmpHdop: Float?
          if (_stmt.isNull(_columnIndexOfHdop)) {
            _tmpHdop = null
          } else {
            _tmpHdop = _stmt.getDouble(_columnIndexOfHdop).toFloat()
          }
          val _tmpSampleCount: Int?
          if (_stmt.isNull(_columnIndexOfSampleCount)) {
            _tmpSampleCount = null
          } else {
            _tmpSampleCount = _stmt.getLong(_columnIndexOfSampleCount).toInt()
          }
          val _tmpObjectTypeName: String?
          if (_stmt.isNull(_columnIndexOfObjectTypeName)) {
            _tmpObjectTypeName = null
          } else {
            _tmpObjectTypeName = _stmt.getText(_columnIndexOfObjectTypeName)
          }
          val _tmpObjectTypeId: Long?
          if (_stmt.isNull(_columnIndexOfObjectTypeId)) {
            _tmpObjectTypeId = null
          } else {
            _tmpObjectTypeId = _stmt.getLong(_columnIndexOfObjectTypeId)
          }
          val _tmpCustomDataJson: String?
          if (_stmt.isNull(_columnIndexOfCustomDataJson)) {
            _tmpCustomDataJson = null
          } else {
            _tmpCustomDataJson = _stmt.getText(_columnIndexOfCustomDataJson)
          }
          val _tmpNotes: String?
          if (_stmt.isNull(_columnIndexOfNotes)) {
            _tmpNotes = null
          } else {
            _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          }
          val _tmpPhotoPath: String?
          if (_stmt.isNull(_columnIndexOfPhotoPath)) {
            _tmpPhotoPath = null
          } else {
            _tmpPhotoPath = _stmt.getText(_columnIndexOfPhotoPath)
          }
          val _tmpCollectedAt: Long
          _tmpCollectedAt = _stmt.getLong(_columnIndexOfCollectedAt)
          val _tmp: Int
          // The WHERE clause admits only is_synced = 0, so this read gives 0 for every row of this
          // query.
          _tmp = _stmt.getLong(_columnIndexOfIsSynced).toInt()
          val _tmpIsSynced: Boolean
          // So _tmpIsSynced is false for every item this flow emits.
          _tmpIsSynced = _tmp != 0
          val _tmpSyncedAt: Long?
          if (_stmt.isNull(_columnIndexOfSyncedAt)) {
            _tmpSyncedAt = null
          } else {
            _tmpSyncedAt = _stmt.getLong(_columnIndexOfSyncedAt)
          }
          val _tmpRemoteId: Long?
          if (_stmt.isNull(_columnIndexOfRemoteId)) {
            _tmpRemoteId = null
          } else {
            _tmpRemoteId = _stmt.getLong(_columnIndexOfRemoteId)
          }
          val _tmpSyncedProjectId: Long?
          if (_stmt.isNull(_columnIndexOfSyncedProjectId)) {
            _tmpSyncedProjectId = null
          } else {
            _tmpSyncedProjectId = _stmt.getLong(_columnIndexOfSyncedProjectId)
          }
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpGeometryType: String?
          if (_stmt.isNull(_columnIndexOfGeometryType)) {
            _tmpGeometryType = null
          } else {
            _tmpGeometryType = _stmt.getText(_columnIndexOfGeometryType)
          }
          val _tmpVerticesJson: String?
          if (_stmt.isNull(_columnIndexOfVerticesJson)) {
            _tmpVerticesJson = null
          } else {
            _tmpVerticesJson = _stmt.getText(_columnIndexOfVerticesJson)
          }
          // The item is built exactly as in getAllPoints. A change to the entity's constructor
          // must be made in all four readers that build it.
          _item = CollectedPointEntity(_tmpId,_tmpName,_tmpLatitude,_tmpLongitude,_tmpAccuracy,_tmpAltitude,_tmpFixQuality,_tmpAccuracyBasis,_tmpPositionSource,_tmpCorrectionRef,_tmpSatellitesUsed,_tmpHdop,_tmpSampleCount,_tmpObjectTypeName,_tmpObjectTypeId,_tmpCustomDataJson,_tmpNotes,_tmpPhotoPath,_tmpCollectedAt,_tmpIsSynced,_tmpSyncedAt,_tmpRemoteId,_tmpSyncedProjectId,_tmpStatus,_tmpGeometryType,_tmpVerticesJson)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * A one-shot form of getUnsyncedPoints: the same SQL and order, but the list is returned once
   * and not observed. Passing true and false to performSuspending runs it on a read-only
   * connection without a transaction. The list shows the table at the moment of the call, so a
   * point collected afterwards is not in it.
   */
  public override suspend fun getUnsyncedPointsList(): List<CollectedPointEntity> {
    val _sql: String = "SELECT * FROM collected_points WHERE is_synced = 0 ORDER BY collected_at ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfLatitude: Int = getColumnIndexOrThrow(_stmt, "latitude")
        val _columnIndexOfLongitude: Int = getColumnIndexOrThrow(_stmt, "longitude")
        val _columnIndexOfAccuracy: Int = getColumnIndexOrThrow(_stmt, "accuracy")
        val _columnIndexOfAltitude: Int = getColumnIndexOrThrow(_stmt, "altitude")
        val _columnIndexOfFixQuality: Int = getColumnIndexOrThrow(_stmt, "fix_quality")
        val _columnIndexOfAccuracyBasis: Int = getColumnIndexOrThrow(_stmt, "accuracy_basis")
        val _columnIndexOfPositionSource: Int = getColumnIndexOrThrow(_stmt, "position_source")
        val _columnIndexOfCorrectionRef: Int = getColumnIndexOrThrow(_stmt, "correction_ref")
        val _columnIndexOfSatellitesUsed: Int = getColumnIndexOrThrow(_stmt, "satellites_used")
        val _columnIndexOfHdop: Int = getColumnIndexOrThrow(_stmt, "hdop")
        val _columnIndexOfSampleCount: Int = getColumnIndexOrThrow(_stmt, "sample_count")
        val _columnIndexOfObjectTypeName: Int = getColumnIndexOrThrow(_stmt, "object_type_name")
        val _columnIndexOfObjectTypeId: Int = getColumnIndexOrThrow(_stmt, "object_type_id")
        val _columnIndexOfCustomDataJson: Int = getColumnIndexOrThrow(_stmt, "custom_data_json")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _columnIndexOfPhotoPath: Int = getColumnIndexOrThrow(_stmt, "photo_path")
        val _columnIndexOfCollectedAt: Int = getColumnIndexOrThrow(_stmt, "collected_at")
        val _columnIndexOfIsSynced: Int = getColumnIndexOrThrow(_stmt, "is_synced")
        val _columnIndexOfSyncedAt: Int = getColumnIndexOrThrow(_stmt, "synced_at")
        val _columnIndexOfRemoteId: Int = getColumnIndexOrThrow(_stmt, "remote_id")
        val _columnIndexOfSyncedProjectId: Int = getColumnIndexOrThrow(_stmt, "synced_project_id")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfGeometryType: Int = getColumnIndexOrThrow(_stmt, "geometry_type")
        val _columnIndexOfVerticesJson: Int = getColumnIndexOrThrow(_stmt, "vertices_json")
        // When the table is empty or every row is synced, the method returns an empty list, not
        // null.
        val _result: MutableList<CollectedPointEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: CollectedPointEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpLatitude: Double
          _tmpLatitude = _stmt.getDouble(_columnIndexOfLatitude)
          val _tmpLongitude: Double
          _tmpLongitude = _stmt.getDouble(_columnIndexOfLongitude)
          val _tmpAccuracy: Float?
          if (_stmt.isNull(_columnIndexOfAccuracy)) {
            _tmpAccuracy = null
          } else {
            _tmpAccuracy = _stmt.getDouble(_columnIndexOfAccuracy).toFloat()
          }
          val _tmpAltitude: Double?
          if (_stmt.isNull(_columnIndexOfAltitude)) {
            _tmpAltitude = null
          } else {
            _tmpAltitude = _stmt.getDouble(_columnIndexOfAltitude)
          }
          val _tmpFixQuality: String?
          if (_stmt.isNull(_columnIndexOfFixQuality)) {
            _tmpFixQuality = null
          } else {
            _tmpFixQuality = _stmt.getText(_columnIndexOfFixQuality)
          }
          val _tmpAccuracyBasis: String?
          if (_stmt.isNull(_columnIndexOfAccuracyBasis)) {
            _tmpAccuracyBasis = null
          } else {
            _tmpAccuracyBasis = _stmt.getText(_columnIndexOfAccuracyBasis)
          }
          val _tmpPositionSource: String?
          if (_stmt.isNull(_columnIndexOfPositionSource)) {
            _tmpPositionSource = null
          } else {
            _tmpPositionSource = _stmt.getText(_columnIndexOfPositionSource)
          }
          val _tmpCorrectionRef: String?
          if (_stmt.isNull(_columnIndexOfCorrectionRef)) {
            _tmpCorrectionRef = null
          } else {
            _tmpCorrectionRef = _stmt.getText(_columnIndexOfCorrectionRef)
          }
          val _tmpSatellitesUsed: Int?
          if (_stmt.isNull(_columnIndexOfSatellitesUsed)) {
            _tmpSatellitesUsed = null
          } else {
            _tmpSatellitesUsed = _stmt.getLong(_columnIndexOfSatellitesUsed).toInt()
          }
          val _tmpHdop: Float?
          if (_stmt.isNull(_columnIndexOfHdop)) {
            _tmpHdop = null
          } else {
            _tmpHdop = _stmt.getDouble(_columnIndexOfHdop).toFloat()
          }
          val _tmpSampleCount: Int?
          if (_stmt.isNull(_columnIndexOfSampleCount)) {
            _tmpSampleCount = null
          } else {
            _tmpSampleCount = _stmt.getLong(_columnIndexOfSampleCount).toInt()
          }
          val _tmpObjectTypeName: String?
          if (_stmt.isNull(_columnIndexOfObjectTypeName)) {
            _tmpObjectTypeName = null
          } else {
            _tmpObjectTypeName = _stmt.getText(_columnIndexOfObjectTypeName)
          }
          val _tmpObjectTypeId: Long?
          if (_stmt.isNull(_columnIndexOfObjectTypeId)) {
            _tmpObjectTypeId = null
          } else {
            _tmpObjectTypeId = _stmt.getLong(_columnIndexOfObjectTypeId)
          }
          val _tmpCustomDataJson: String?
          if (_stmt.isNull(_columnIndexOfCustomDataJson)) {
            _tmpCustomDataJson = null
          } else {
            _tmpCustomDataJson = _stmt.getText(_columnIndexOfCustomDataJson)
          }
          val _tmpNotes: String?
          if (_stmt.isNull(_columnIndexOfNotes)) {
            _tmpNotes = null
          } else {
            _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          }
          val _tmpPhotoPath: String?
          if (_stmt.isNull(_columnIndexOfPhotoPath)) {
            _tmpPhotoPath = null
          } else {
            _tmpPhotoPath = _stmt.getText(_columnIndexOfPhotoPath)
          }
          val _tmpCollectedAt: Long
          _tmpCollectedAt = _stmt.getLong(_columnIndexOfCollectedAt)
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsSynced).toInt()
          val _tmpIsSynced: Boolean
          // The filter admits only is_synced = 0, so every returned item has isSynced false.
          _tmpIsSynced = _tmp != 0
          val _tmpSyncedAt: Long?
          if (_stmt.isNull(_columnIndexOfSyncedAt)) {
            _tmpSyncedAt = null
          } else {
            _tmpSyncedAt = _stmt.getLong(_columnIndexOfSyncedAt)
          }
          val _tmpRemoteId: Long?
          if (_stmt.isNull(_columnIndexOfRemoteId)) {
            _tmpRemoteId = null
          } else {
            _tmpRemoteId = _stmt.getLong(_columnIndexOfRemoteId)
          }
          val _tmpSyncedProjectId: Long?
          if (_stmt.isNull(_columnIndexOfSyncedProjectId)) {
            _tmpSyncedProjectId = null
          } else {
            _tmpSyncedProjectId = _stmt.getLong(_columnIndexOfSyncedProjectId)
          }
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpGeometryType: String?
          if (_stmt.isNull(_columnIndexOfGeometryType)) {
            _tmpGeometryType = null
          } else {
            _tmpGeometryType = _stmt.getText(_columnIndexOfGeometryType)
          }
          val _tmpVerticesJson: String?
          if (_stmt.isNull(_columnIndexOfVerticesJson)) {
            _tmpVerticesJson = null
          } else {
            _tmpVerticesJson = _stmt.getText(_columnIndexOfVerticesJson)
          }
          _item = CollectedPointEntity(_tmpId,_tmpName,_tmpLatitude,_tmpLongitude,_tmpAccuracy,_tmpAltitude,_tmpFixQuality,_tmpAccuracyBasis,_tmpPositionSource,_tmpCorrectionRef,_tmpSatellitesUsed,_tmpHdop,_tmpSampleCount,_tmpObjectTypeName,_tmpObjectTypeId,_tmpCustomDataJson,_tmpNotes,_tmpPhotoPath,_tmpCollectedAt,_tmpIsSynced,_tmpSyncedAt,_tmpRemoteId,_tmpSyncedProjectId,_tmpStatus,_tmpGeometryType,_tmpVerticesJson)
          _result.add(_item)
        }
        // The list becomes performSuspending's result and therefore the method's return value.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Looks up one row by id on a read-only connection and returns null when no row matches.
   */
  public override suspend fun getPointById(id: Long): CollectedPointEntity? {
    val _sql: String = "SELECT * FROM collected_points WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Binding starts at index 1, and the id fills the single placeholder in the WHERE clause.
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfLatitude: Int = getColumnIndexOrThrow(_stmt, "latitude")
        val _columnIndexOfLongitude: Int = getColumnIndexOrThrow(_stmt, "longitude")
        val _columnIndexOfAccuracy: Int = getColumnIndexOrThrow(_stmt, "accuracy")
        val _columnIndexOfAltitude: Int = getColumnIndexOrThrow(_stmt, "altitude")
        val _columnIndexOfFixQuality: Int = getColumnIndexOrThrow(_stmt, "fix_quality")
        val _columnIndexOfAccuracyBasis: Int = getColumnIndexOrThrow(_stmt, "accuracy_basis")
        val _columnIndexOfPositionSource: Int = getColumnIndexOrThrow(_stmt, "position_source")
        val _columnIndexOfCorrectionRef: Int = getColumnIndexOrThrow(_stmt, "correction_ref")
        val _columnIndexOfSatellitesUsed: Int = getColumnIndexOrThrow(_stmt, "satellites_used")
        val _columnIndexOfHdop: Int = getColumnIndexOrThrow(_stmt, "hdop")
        val _columnIndexOfSampleCount: Int = getColumnIndexOrThrow(_stmt, "sample_count")
        val _columnIndexOfObjectTypeName: Int = getColumnIndexOrThrow(_stmt, "object_type_name")
        val _columnIndexOfObjectTypeId: Int = getColumnIndexOrThrow(_stmt, "object_type_id")
        val _columnIndexOfCustomDataJson: Int = getColumnIndexOrThrow(_stmt, "custom_data_json")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _columnIndexOfPhotoPath: Int = getColumnIndexOrThrow(_stmt, "photo_path")
        val _columnIndexOfCollectedAt: Int = getColumnIndexOrThrow(_stmt, "collected_at")
        val _columnIndexOfIsSynced: Int = getColumnIndexOrThrow(_stmt, "is_synced")
        val _columnIndexOfSyncedAt: Int = getColumnIndexOrThrow(_stmt, "synced_at")
        val _columnIndexOfRemoteId: Int = getColumnIndexOrThrow(_stmt, "remote_id")
        val _columnIndexOfSyncedProjectId: Int = getColumnIndexOrThrow(_stmt, "synced_project_id")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfGeometryType: Int = getColumnIndexOrThrow(_stmt, "geometry_type")
        val _columnIndexOfVerticesJson: Int = getColumnIndexOrThrow(_stmt, "vertices_json")
        val _result: CollectedPointEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpLatitude: Double
          _tmpLatitude = _stmt.getDouble(_columnIndexOfLatitude)
          val _tmpLongitude: Double
          _tmpLongitude = _stmt.getDouble(_columnIndexOfLongitude)
          val _tmpAccuracy: Float?
          if (_stmt.isNull(_columnIndexOfAccuracy)) {
            _tmpAccuracy = null
          } else {
            _tmpAccuracy = _stmt.getDouble(_columnIndexOfAccuracy).toFloat()
          }
          val _tmpAltitude: Double?
          if (_stmt.isNull(_columnIndexOfAltitude)) {
            _tmpAltitude = null
          } else {
            _tmpAltitude = _stmt.getDouble(_columnIndexOfAltitude)
          }
          val _tmpFixQuality: String?
          if (_stmt.isNull(_columnIndexOfFixQuality)) {
            _tmpFixQuality = null
          } else {
            _tmpFixQuality = _stmt.getText(_columnIndexOfFixQuality)
          }
          val _tmpAccuracyBasis: String?
          if (_stmt.isNull(_columnIndexOfAccuracyBasis)) {
            _tmpAccuracyBasis = null
          } else {
            _tmpAccuracyBasis = _stmt.getText(_columnIndexOfAccuracyBasis)
          }
          val _tmpPositionSource: String?
          if (_stmt.isNull(_columnIndexOfPositionSource)) {
            _tmpPositionSource = null
          } else {
            _tmpPositionSource = _stmt.getText(_columnIndexOfPositionSource)
          }
          val _tmpCorrectionRef: String?
          if (_stmt.isNull(_columnIndexOfCorrectionRef)) {
            _tmpCorrectionRef = null
          } else {
            _tmpCorrectionRef = _stmt.getText(_columnIndexOfCorrectionRef)
          }
          val _tmpSatellitesUsed: Int?
          if (_stmt.isNull(_columnIndexOfSatellitesUsed)) {
            _tmpSatellitesUsed = null
          } else {
            _tmpSatellitesUsed = _stmt.getLong(_columnIndexOfSatellitesUsed).toInt()
          }
          val _tmpHdop: Float?
          if (_stmt.isNull(_columnIndexOfHdop)) {
            _tmpHdop = null
          } else {
            _tmpHdop = _stmt.getDouble(_columnIndexOfHdop).toFloat()
          }
          val _tmpSampleCount: Int?
          if (_stmt.isNull(_columnIndexOfSampleCount)) {
            _tmpSampleCount = null
          } else {
            _tmpSampleCount = _stmt.getLong(_columnIndexOfSampleCount).toInt()
          }
          val _tmpObjectTypeName: String?
          if (_stmt.isNull(_columnIndexOfObjectTypeName)) {
            _tmpObjectTypeName = null
          } else {
            _tmpObjectTypeName = _stmt.getText(_columnIndexOfObjectTypeName)
          }
          val _tmpObjectTypeId: Long?
          if (_stmt.isNull(_columnIndexOfObjectTypeId)) {
            _tmpObjectTypeId = null
          } else {
            _tmpObjectTypeId = _stmt.getLong(_columnIndexOfObjectTypeId)
          }
          val _tmpCustomDataJson: String?
          if (_stmt.isNull(_columnIndexOfCustomDataJson)) {
            _tmpCustomDataJson = null
          } else {
            _tmpCustomDataJson = _stmt.getText(_columnIndexOfCustomDataJson)
          }
          val _tmpNotes: String?
          if (_stmt.isNull(_columnIndexOfNotes)) {
            _tmpNotes = null
          } else {
            _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          }
          val _tmpPhotoPath: String?
          if (_stmt.isNull(_columnIndexOfPhotoPath)) {
            _tmpPhotoPath = null
          } else {
            _tmpPhotoPath = _stmt.getText(_columnIndexOfPhotoPath)
          }
          val _tmpCollectedAt: Long
          _tmpCollectedAt = _stmt.getLong(_columnIndexOfCollectedAt)
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsSynced).toInt()
          val _tmpIsSynced: Boolean
          _tmpIsSynced = _tmp != 0
          val _tmpSyncedAt: Long?
          if (_stmt.isNull(_columnIndexOfSyncedAt)) {
            _tmpSyncedAt = null
          } else {
            _tmpSyncedAt = _stmt.getLong(_columnIndexOfSyncedAt)
          }
          val _tmpRemoteId: Long?
          if (_stmt.isNull(_columnIndexOfRemoteId)) {
            _tmpRemoteId = null
          } else {
            _tmpRemoteId = _stmt.getLong(_columnIndexOfRemoteId)
          }
          val _tmpSyncedProjectId: Long?
          if (_stmt.isNull(_columnIndexOfSyncedProjectId)) {
            _tmpSyncedProjectId = null
          } else {
            _tmpSyncedProjectId = _stmt.getLong(_columnIndexOfSyncedProjectId)
          }
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpGeometryType: String?
          if (_stmt.isNull(_columnIndexOfGeometryType)) {
            _tmpGeometryType = null
          } else {
            _tmpGeometryType = _stmt.getText(_columnIndexOfGeometryType)
          }
          val _tmpVerticesJson: String?
          if (_stmt.isNull(_columnIndexOfVerticesJson)) {
            _tmpVerticesJson = null
          } else {
            _tmpVerticesJson = _stmt.getText(_columnIndexOfVerticesJson)
          }
          _result = CollectedPointEntity(_tmpId,_tmpName,_tmpLatitude,_tmpLongitude,_tmpAccuracy,_tmpAltitude,_tmpFixQuality,_tmpAccuracyBasis,_tmpPositionSource,_tmpCorrectionRef,_tmpSatellitesUsed,_tmpHdop,_tmpSampleCount,_tmpObjectTypeName,_tmpObjectTypeId,_tmpCustomDataJson,_tmpNotes,_tmpPhotoPath,_tmpCollectedAt,_tmpIsSynced,_tmpSyncedAt,_tmpRemoteId,_tmpSyncedProjectId,_tmpStatus,_tmpGeometryType,_tmpVerticesJson)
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
   * Emits the row count each time collected_points changes. COUNT(*) yields one row even for an
   * empty table, and that row holds 0.
   */
  public override fun getTotalCount(): Flow<Int> {
    val _sql: String = "SELECT COUNT(*) FROM collected_points"
    return createFlow(__db, false, arrayOf("collected_points")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          // Column 0 is the only result column. toInt narrows the Long count.
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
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
   * Counts rows with is_synced = 0; with 5 rows of which 2 are synced, it emits 3. Together with
   * getSyncedCount, which counts is_synced = 1, the two add up to getTotalCount as long as
   * is_synced holds only 0 or 1, which are the only values the adapters write.
   */
  public override fun getUnsyncedCount(): Flow<Int> {
    val _sql: String = "SELECT COUNT(*) FROM collected_points WHERE is_synced = 0"
    return createFlow(__db, false, arrayOf("collected_points")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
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
   * Counts rows with is_synced = 1. After markAsSynced updates one unsynced row, the next
   * emissions show this count one higher and getUnsyncedCount one lower.
   */
  public override fun getSyncedCount(): Flow<Int> {
    val _sql: String = "SELECT COUNT(*) FROM collected_points WHERE is_synced = 1"
    return createFlow(__db, false, arrayOf("collected_points")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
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
   * Deletes by id inside a write transaction without needing the entity. If no row has the id,
   * nothing is deleted and no error is raised. It uses its own statement rather than the delete
   * adapter, but the condition on id is the same.
   */
  public override suspend fun deletePointById(id: Long): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM collected_points WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, id)
      // One step runs the DELETE. It produces no rows, and the number of deleted rows is not read.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Marks one row as synced inside a write transaction. It sets is_synced to 1 and writes
   * synced_at, remote_id and synced_project_id from the arguments, leaving every other column as
   * it was. name is optional: with a stored name "A", passing null keeps "A" through COALESCE, and
   * passing "B" replaces it with "B".
   */
  public override suspend fun markAsSynced(
    localId: Long,
    syncedAt: Long,
    remoteId: Long,
    projectId: Long,
    name: String?,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = """
        |
        |        UPDATE collected_points 
        |        SET is_synced = 1, synced_at = ?, remote_id = ?, synced_project_id = ?,
        |            name = COALESCE(?, name)
        |        WHERE id = ?
        |    
        """.trimMargin()
    // trimMargin removes each line's leading whitespace up to and including the '|' and drops the
    // first and last lines when they are blank. Only whitespace that SQLite ignores remains around
    // the UPDATE.
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      // Values are bound in the order of the placeholders in the SQL: synced_at, remote_id,
      // synced_project_id, the name for COALESCE, then the WHERE id. localId is bound last,
      // although it is the method's first parameter.
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, syncedAt)
      _argIndex = 2
      _stmt.bindLong(_argIndex, remoteId)
      _argIndex = 3
      _stmt.bindLong(_argIndex, projectId)
      _argIndex = 4
      // Binding NULL makes COALESCE(?, name) return the current name, so the stored name stays as
      // it was.
      if (name == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindText(_argIndex, name)
      }
      _argIndex = 5
      // If no row has localId, the UPDATE changes nothing and no error is raised.
      _stmt.bindLong(_argIndex, localId)
      // The count of changed rows is not read, so the method cannot report a missing row.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Deletes every row with is_synced = 1 in a single write transaction and keeps unsynced rows,
   * along with rows holding any other is_synced value. Observing flows run again afterwards, so
   * getSyncedCount then emits 0.
   */
  public override suspend fun clearSyncedPoints(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM collected_points WHERE is_synced = 1"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      // A single step runs the DELETE and returns no rows.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public companion object {
    /**
     * Returns an empty list because no type converter is involved: every column maps straight to a
     * Long, Int, Double, Float, String or Boolean in the code above.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}

/*
 * Declares the Room database holding collected points and cached project schemas at schema version
 * 5, and hands out one shared instance per process. getInstance builds it lazily under a lock and
 * registers the hand-written steps that carry a stored database from version 2 up to 5. A stored
 * version with no registered path to 5, such as version 1, is wiped and recreated instead. The DAO
 * accessors are abstract and are implemented in AppDatabase_Impl.
 */
package app.dorverex.field.data.local

import android.content.Context

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

import app.dorverex.field.data.local.dao.CollectedPointDao
import app.dorverex.field.data.local.dao.ProjectSchemaDao
import app.dorverex.field.data.local.entity.CollectedPointEntity
import app.dorverex.field.data.local.entity.ProjectSchemaEntity

/**
 * Raising version needs a matching Migration registered in getInstance, otherwise existing
 * installs lose their collected points through the destructive fallback.
 */
@Database(
    entities = [
        CollectedPointEntity::class,
        ProjectSchemaEntity::class,
    ],
    version = 5,
    exportSchema = false,
)
abstract class AppDatabase : RoomDatabase() {

    abstract fun collectedPointDao(): CollectedPointDao
    abstract fun projectSchemaDao(): ProjectSchemaDao

    companion object {
        /**
         * Volatile so a thread that reads INSTANCE without taking the lock still sees an instance
         * fully published by another thread.
         */
        @Volatile
        private var INSTANCE: AppDatabase? = null

        fun getInstance(context: Context): AppDatabase {
            // Double-checked: the outer read skips locking once the database is built, and the
            // inner re-check stops two threads that both saw null from building two databases.
            return INSTANCE ?: synchronized(this) {
                // The application context is kept rather than the caller's context, so a
                // short-lived context is not held for the whole process lifetime.
                INSTANCE ?: Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    "dorverex_offline.db",
                )
                    .addMigrations(MIGRATION_2_3, MIGRATION_3_4, MIGRATION_4_5)
                    // Si falta una migracion, la BD se recrea en vez de fallar en el arranque.
                    .fallbackToDestructiveMigration()
                    .build()
                    .also { INSTANCE = it }
            }
        }
    }
}

// Migra de v2 a v3: agrega la cache de schema de proyecto.
val MIGRATION_2_3 = object : Migration(2, 3) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // The column list must match what AppDatabase_Impl.onValidateSchema expects for
        // project_schema_cache, or opening a migrated database fails validation.
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS `project_schema_cache` (
                `project_id` INTEGER NOT NULL,
                `project_name` TEXT,
                `object_types_json` TEXT NOT NULL,
                `custom_fields_json` TEXT NOT NULL,
                `statuses_json` TEXT NOT NULL,
                `cached_at` INTEGER NOT NULL,
                PRIMARY KEY(`project_id`)
            )
            """.trimIndent()
        )
    }
}

// Migra de v3 a v4: agrega las columnas del fix de posicion.
val MIGRATION_3_4 = object : Migration(3, 4) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // SQLite ALTER TABLE adds one column per statement, hence the loop; every column is added
        // nullable with no default, so existing rows read null in all seven.
        listOf(
            "fix_quality" to "TEXT",
            "accuracy_basis" to "TEXT",
            "position_source" to "TEXT",
            "correction_ref" to "TEXT",
            "satellites_used" to "INTEGER",
            "hdop" to "REAL",
            "sample_count" to "INTEGER",
        ).forEach { (col, type) ->
            db.execSQL("ALTER TABLE `collected_points` ADD COLUMN `$col` $type")
        }
    }
}

// Migra de v4 a v5: agrega las columnas de geometria.
val MIGRATION_4_5 = object : Migration(4, 5) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // Both columns are nullable, so points saved before version 5 keep null geometry_type and
        // vertices_json.
        db.execSQL("ALTER TABLE `collected_points` ADD COLUMN `geometry_type` TEXT")
        db.execSQL("ALTER TABLE `collected_points` ADD COLUMN `vertices_json` TEXT")
    }
}

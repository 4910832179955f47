package app.dorverex.field.data.local

import android.content.Context

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

import app.dorverex.field.data.local.dao.CollectedPointDao
import app.dorverex.field.data.local.dao.ProjectSchemaDao
import app.dorverex.field.data.local.entity.CollectedPointEntity
import app.dorverex.field.data.local.entity.ProjectSchemaEntity

/**
 * Version 5 must equal the last migration's end version. Raising it without adding a migration
 * wipes every table through the destructive fallback.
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
        @Volatile
        private var INSTANCE: AppDatabase? = null

        /**
         * Builds on the application context so the process-wide instance never keeps an Activity
         * alive.
         */
        fun getInstance(context: Context): AppDatabase {
            return INSTANCE ?: synchronized(this) {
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

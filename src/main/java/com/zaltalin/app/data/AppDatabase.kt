/*
 * Keeps one lazily built database per process, shared by every caller of get.
 */
package com.zaltalin.app.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

/**
 * Room database for the on-disk cache — a single key→JSON table
 * ([CachedJson]) storing serialised API payloads.
 */
@Database(entities = [CachedJson::class], version = 1, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {
    abstract fun kvCacheDao(): KvCacheDao

    companion object {
        @Volatile private var instance: AppDatabase? = null

        fun get(context: Context): AppDatabase =
            instance ?: synchronized(this) {
                // The second null check, made under the lock, stops two racing threads from both
                // building a database; a schema version change drops the cached rows rather than
                // failing to open.
                instance ?: Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    "zaltalin.db"
                ).fallbackToDestructiveMigration().build().also { instance = it }
            }
    }
}

package com.zaltalin.app.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

/** The key→JSON cache table behind [CacheStore]. */
@Dao
interface KvCacheDao {
    /** The JSON stored under [key], or null. */
    @Query("SELECT json FROM kv_cache WHERE `key` = :key")
    fun get(key: String): String?

    /** Stores [entry], replacing any row with the same key. */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun put(entry: CachedJson)

    @Query("DELETE FROM kv_cache")
    fun clear()
}

package com.zaltalin.app.data

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Offline read cache storing API JSON under a stable key.
 * All entry points run on Dispatchers.IO and never throw.
 */
object CacheStore {
    suspend fun get(context: Context, key: String): String? = withContext(Dispatchers.IO) {
        // Any database error is read as a cache miss.
        runCatching { AppDatabase.get(context).kvCacheDao().get(key) }.getOrNull()
    }

    suspend fun put(context: Context, key: String, json: String): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            // Reusing a key replaces the row if the DAO's insert replaces on conflict; updatedAt
            // records the write time in epoch milliseconds.
            AppDatabase.get(context).kvCacheDao()
                .put(CachedJson(key, json, System.currentTimeMillis()))
        }
    }

    /** Drop all cached rows. */
    suspend fun clearAll(context: Context): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching { AppDatabase.get(context).kvCacheDao().clear() }
    }
}

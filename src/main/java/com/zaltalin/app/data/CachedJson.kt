package com.zaltalin.app.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/** One cached payload: the raw JSON string stored under [key]. */
@Entity(tableName = "kv_cache")
data class CachedJson(
    @PrimaryKey val key: String,
    val json: String,
    val updatedAt: Long
)

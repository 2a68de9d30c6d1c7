/*
 * Compile-time strings; ApiClient uses API_BASE unless a system property overrides it.
 */
package com.zaltalin.app.data

object Config {
    const val API_BASE = "https://www.app-host.example/api/v1"
    const val PREFS_NAME = "zaltalin_prefs"
    const val KEY_DEVICE_HASH = "device_hash"
}

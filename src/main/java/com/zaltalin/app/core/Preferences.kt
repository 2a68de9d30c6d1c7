/*
 * Wraps a private SharedPreferences file named by Config to keep the device hash.
 */
package com.zaltalin.app.core

import android.content.Context
import com.zaltalin.app.data.Config

class Preferences(context: Context) {
    private val prefs = context.getSharedPreferences(Config.PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Reads give an empty string when unset; writes and clear use apply(), which saves
     * asynchronously.
     */
    var deviceHash: String
        get() = prefs.getString(Config.KEY_DEVICE_HASH, "") ?: ""
        set(v) = prefs.edit().putString(Config.KEY_DEVICE_HASH, v).apply()

    fun clear() = prefs.edit().clear().apply()
}

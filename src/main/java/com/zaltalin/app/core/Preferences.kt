package com.zaltalin.app.core

import android.content.Context
import android.content.SharedPreferences

class Preferences(context: Context) {
    private val prefs = context.getSharedPreferences("zaltalin_prefs", Context.MODE_PRIVATE)

    var deviceHash: String
        get() = prefs.getString("device_hash", "") ?: ""
        set(v) = prefs.edit().putString("device_hash", v).apply()

    /**
     * Removes every key in this preferences file, including the device hash.
     */
    fun clear() = prefs.edit().clear().apply()
}

/*
 * Holds the signed-in user's basic fields, parsed from an optional JSON object.
 */
package com.zaltalin.app.core

import org.json.JSONObject

data class SessionUser(
    val uuid: String,
    val id: String,
    val fullname: String,
    val email: String?,
    val tier: Int,
) {
    companion object {
        /**
         * Returns null only for a null object. Otherwise missing fields take defaults: tier
         * becomes 1, and an absent or empty email becomes null.
         */
        fun fromJson(obj: JSONObject?): SessionUser? {
            if (obj == null) return null
            return SessionUser(
                uuid = obj.optString("uuid", ""),
                id = obj.optString("id", ""),
                fullname = obj.optString("fullname", ""),
                email = obj.optString("email").takeIf { it.isNotEmpty() },
                tier = obj.optInt("tier", 1),
            )
        }
    }
}

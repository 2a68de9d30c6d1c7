/*
 * Holds one conversation list entry parsed from JSON; missing numbers become 0.
 */
package com.zaltalin.app.core

import org.json.JSONObject

data class ConversationSummary(val id: String, val title: String, val updated: Long,
                               val messageCount: Int, val lastMessage: String) {
    companion object {
        /**
         * Maps the snake_case keys message_count and last_message onto the camelCase fields.
         */
        fun fromJson(o: JSONObject) = ConversationSummary(
            o.optString("id"), o.optString("title"), o.optLong("updated", 0),
            o.optInt("message_count", 0), o.optString("last_message"))
    }
}

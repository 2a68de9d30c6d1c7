/*
 * Builds a chat message from JSON, using "user" when role is missing and dropping citation entries
 * that are not JSON objects.
 */
package com.zaltalin.app.core

import org.json.JSONObject

/** One chat message with its optional citations. */
data class ChatMessage(val role: String, val content: String, val citations: List<ChatCitation> = emptyList()) {
    companion object {
        /**
         * A missing citations field, or one that is not an array, gives an empty list instead of
         * null.
         */
        fun fromJson(o: JSONObject) = ChatMessage(
            role = o.optString("role", "user"),
            content = o.optString("content"),
            citations = o.optJSONArray("citations")?.let { arr ->
                (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.let(ChatCitation::fromJson) }
            } ?: emptyList(),
        )
    }
}

/*
 * Holds one numbered citation from a chat reply and reads it from a JSON object.
 */
package com.zaltalin.app.core

import org.json.JSONObject

/** A single citation in a chat response. */
data class ChatCitation(
    val num:     Int,
    val title:   String,
    val pmid:    String,
    val year:    String,
    val authors: String,
) {
    companion object {
        /**
         * Absent keys never throw: num defaults to 0, and title, pmid, year and authors default to
         * empty strings.
         */
        fun fromJson(o: JSONObject) = ChatCitation(
            num     = o.optInt("num"),
            title   = o.optString("title"),
            pmid    = o.optString("pmid"),
            year    = o.optString("year"),
            authors = o.optString("authors"),
        )
    }
}

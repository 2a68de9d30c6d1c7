/*
 * Models one blog article summary and builds it from a JSON object, filling in defaults for absent
 * fields instead of failing.
 */
package com.zaltalin.app.core

import org.json.JSONObject

/** A single blog article. */
data class BlogArticle(
    val id:         String,
    val title:      String,
    val excerpt:    String,
    val author:     String,
    val image:      String?,
    val created:    Long,
    val readTime:   Int?,        // null if not positive
    val views:      Long,
    val categories: List<String>,
    val tags:       List<String>,
) {
    companion object {
        /**
         * A missing string field becomes empty. An empty or missing image becomes null. read_time
         * becomes null unless it is positive (5 stays 5, while 0, -2 or absent become null).
         * created and views default to 0.
         */
        fun fromJson(o: JSONObject) = BlogArticle(
            id         = o.optString("id"),
            title      = o.optString("title"),
            excerpt    = o.optString("excerpt"),
            author     = o.optString("author"),
            image      = o.optString("image").ifEmpty { null },
            created    = o.optLong("created", 0L),
            readTime   = o.optInt("read_time", 0).takeIf { it > 0 },
            views      = o.optLong("views", 0L),
            categories = o.stringList("categories"),
            tags       = o.stringList("tags"),
        )
    }
}

/*
 * Models a full blog post, which is the article summary fields plus content_html. It is parsed
 * from JSON with the same lenient defaults as the summary.
 */
package com.zaltalin.app.core

import org.json.JSONObject

/** Full blog post detail. */
data class BlogDetail(
    val id:          String,
    val title:       String,
    val excerpt:     String,
    val contentHtml: String,
    val author:      String,
    val image:       String?,
    val created:     Long,
    val readTime:    Int?,
    val views:       Long,
    val categories:  List<String>,
    val tags:        List<String>,
) {
    companion object {
        /**
         * No absent key throws: content_html falls back to an empty string and image to null.
         * read_time is null unless positive (3 stays 3, 0 becomes null), and created and views
         * default to 0.
         */
        fun fromJson(o: JSONObject) = BlogDetail(
            id          = o.optString("id"),
            title       = o.optString("title"),
            excerpt     = o.optString("excerpt"),
            contentHtml = o.optString("content_html"),
            author      = o.optString("author"),
            image       = o.optString("image").ifEmpty { null },
            created     = o.optLong("created", 0L),
            readTime    = o.optInt("read_time", 0).takeIf { it > 0 },
            views       = o.optLong("views", 0L),
            categories  = o.stringList("categories"),
            tags        = o.stringList("tags"),
        )
    }
}

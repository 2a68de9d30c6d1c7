/*
 * Holds one exam subject's counts and description, built from a JSON object by fromJson.
 */
package com.zaltalin.app.core

import org.json.JSONObject

data class ExamSubject(
    val id: String,
    val title: String,
    val totalQuestions: Long,
    val totalSets: Int,
    val verifiedCount: Int,
    val description: String,
) {
    companion object {
        /**
         * Missing keys never throw: strings default to empty and counts to 0, so {"id":"x"} alone
         * gives totalQuestions 0 and totalSets 0.
         */
        fun fromJson(o: JSONObject) = ExamSubject(
            id = o.optString("id"),
            title = o.optString("title"),
            totalQuestions = o.optLong("total_questions", 0),
            totalSets = o.optInt("total_sets", 0),
            verifiedCount = o.optInt("verified_count", 0),
            description = o.optString("description"),
        )
    }
}

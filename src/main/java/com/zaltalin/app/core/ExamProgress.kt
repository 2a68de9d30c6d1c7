package com.zaltalin.app.core

import org.json.JSONObject

/** Progress on one exam set. lastAttempt is null when the server sends none or an empty value. */
data class ExamProgress(val subject: String, val set: Int, val bestScore: Int, val attemptsCount: Int, val lastAttempt: String?) {
    companion object {
        /**
         * A missing set parses as 0, unlike ExamQuestion, which defaults to set 1; scores and
         * counts default to 0.
         */
        fun fromJson(o: JSONObject) = ExamProgress(
            o.optString("subject"), o.optInt("set"), o.optInt("best_score", 0),
            o.optInt("attempts_count", 0), o.optString("last_attempt").ifEmpty { null })
    }
}

package com.zaltalin.app.core

import org.json.JSONObject

/** Exam subject overview; sets are numbered from 1 by their position in the array. */
data class ExamManifest(val subject: String, val title: String, val totalQuestions: Long, val sets: List<ExamSetInfo>) {
    companion object {
        /**
         * Skipped non-object entries still consume an index, so set numbers follow array position;
         * the second entry is always set 2, even after a gap.
         */
        fun fromJson(o: JSONObject) = ExamManifest(
            o.optString("subject"), o.optString("title"), o.optLong("total_questions", 0),
            o.optJSONArray("sets")?.let { a ->
                (0 until a.length()).mapNotNull { a.optJSONObject(it)?.let { s ->
                    ExamSetInfo(it + 1, s.optInt("total", 0), s.optInt("verified", 0)) } }
            } ?: emptyList())
    }
}

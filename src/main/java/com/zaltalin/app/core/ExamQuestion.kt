/*
 * Parses one exam question from JSON; a missing set becomes 1 and a missing verified flag becomes
 * false.
 */
package com.zaltalin.app.core

import org.json.JSONObject

/** One exam question. correct defaults to -1 when absent. */
data class ExamQuestion(val id: Long, val set: Int, val question: String, val options: List<String>,
                        val correct: Int, val verified: Boolean) {
    companion object {
        /**
         * The options list is read through the stringList extension on JSONObject.
         */
        fun fromJson(o: JSONObject) = ExamQuestion(
            o.optLong("id"), o.optInt("set", 1), o.optString("question"),
            o.stringList("options"),
            o.optInt("correct", -1), o.optBoolean("verified", false))
    }
}

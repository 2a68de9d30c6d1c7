/*
 * Builds a JSON body from the UI state's questions and chosen answers, posts it, and turns the
 * server's reply into a QuizResult; any exception thrown along the way ends up as a failed Result
 * through runCatching.
 */
package com.zaltalin.app.ui

import com.zaltalin.app.core.AuthException
import com.zaltalin.app.data.errorMessage
import com.zaltalin.app.data.jsonOrNull

import org.json.JSONArray
import org.json.JSONObject

/** Submit the attempt and parse the server-computed result. */
suspend fun ExamViewModel.submitResult(state: ExamViewModel.UiState): Result<ExamViewModel.QuizResult> =
    runCatching {
        // Every question in state.questions gets an entry; an unanswered one is sent with selected
        // set to -1.
        val answers = JSONArray().apply {
            state.questions.forEach { q ->
                put(JSONObject().put("qid", q.id).put("selected", state.answers[q.id] ?: -1))
            }
        }
        val body = JSONObject()
            .put("subject", state.subjectId)
            .put("set", state.setNum)
            .put("answers", answers)

        api.postJson("/exam/progress", body).use { resp ->
            val json = resp.jsonOrNull() ?: throw AuthException("Empty response from server")
            // A non-200 status and a false or missing success flag both count as failure.
            if (resp.code != 200 || !json.optBoolean("success"))
                throw AuthException(resp.errorMessage(json))
            // Missing fields default to 0; a best_score of 0 or less becomes a null bestScore.
            ExamViewModel.QuizResult(
                score = json.optInt("score", 0),
                correct = json.optInt("correct", 0),
                total = json.optInt("total", 0),
                bestScore = json.optInt("best_score", 0).takeIf { it > 0 }
            )
        }
    }

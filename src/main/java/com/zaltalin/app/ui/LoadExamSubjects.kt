package com.zaltalin.app.ui

import com.zaltalin.app.core.AuthException
import com.zaltalin.app.core.ExamSubject
import com.zaltalin.app.data.CacheStore
import com.zaltalin.app.data.errorMessage
import com.zaltalin.app.data.jsonOrNull
import org.json.JSONObject

/** /exam/subjects and parse; caches result or returns cached. Fails with AuthException on non-200 when nothing usable is cached. */
suspend fun ExamViewModel.loadExamSubjects(): Result<List<ExamSubject>> = runCatching {
    val key = "exam:subjects"
    try {
        api.get("/exam/subjects").use { r ->
            val json = r.jsonOrNull()
            if (r.code != 200 || json == null) throw AuthException(r.errorMessage(json))
            // The whole body is cached before parseSubjects runs. If parsing fails, the fallback
            // reads this same text and rethrows.
            CacheStore.put(context, key, json.toString())
            parseSubjects(json)
        }
    } catch (e: Exception) {
        // Any failure, network or parse, falls back to the last cached body. With no cache, the
        // original exception surfaces.
        val cache = CacheStore.get(context, key) ?: throw e
        runCatching { parseSubjects(JSONObject(cache)) }.getOrElse { throw e }
    }
}

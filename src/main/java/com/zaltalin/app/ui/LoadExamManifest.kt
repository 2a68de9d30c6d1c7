/*
 * Fetches the exam manifest, keeps only one subject's entry and rebuilds it as a flat JSON object,
 * which is cached under a per-subject key and parsed into an ExamManifest. If any step throws, the
 * cached copy for that key is parsed instead. When no copy exists or it fails to parse, the first
 * exception is rethrown, and runCatching turns it into a failed Result.
 */
package com.zaltalin.app.ui

import com.zaltalin.app.core.AuthException
import com.zaltalin.app.core.ExamManifest
import com.zaltalin.app.core.ExamSubject
import com.zaltalin.app.data.CacheStore
import com.zaltalin.app.data.errorMessage
import com.zaltalin.app.data.jsonOrNull
import org.json.JSONArray
import org.json.JSONObject

/** /exam/manifest and filter subject; caches result or returns cached. Fails with AuthException on non-200 or missing/empty data when nothing usable is cached. */
suspend fun ExamViewModel.loadExamManifest(subject: ExamSubject): Result<ExamManifest> = runCatching {
    val key = "exam:manifest:${subject.id}"
    try {
        api.get("/exam/manifest").use { r ->
            val body = r.jsonOrNull()
            if (r.code != 200 || body == null) throw AuthException(r.errorMessage(body))
            val manifest = body.optJSONObject("manifest") ?: throw AuthException("Empty manifest")
            val subObj = manifest.optJSONObject(subject.id) ?: throw AuthException("Subject not found")
            // Absent fields fall back to an empty string, 0 and an empty array, so the cached
            // object always has all four keys.
            val json = JSONObject()
                .put("subject", subject.id)
                .put("title", subObj.optString("title"))
                .put("total_questions", subObj.optLong("total_questions"))
                .put("sets", subObj.optJSONArray("sets") ?: JSONArray())
            CacheStore.put(context, key, json.toString())
            ExamManifest.fromJson(json)
        }
    } catch (e: Exception) {
        val cache = CacheStore.get(context, key) ?: throw e
        // If the cached copy fails to parse, the first request error is rethrown rather than the
        // parse error.
        runCatching { ExamManifest.fromJson(JSONObject(cache)) }.getOrElse { throw e }
    }
}

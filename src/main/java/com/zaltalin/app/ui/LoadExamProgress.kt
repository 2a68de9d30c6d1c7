/*
 * Fetches one subject's progress and maps each object in the "progress" array to ExamProgress. A
 * non-200 response, an unreadable body or any exception all yield an empty list.
 */
package com.zaltalin.app.ui

import com.zaltalin.app.core.ExamProgress
import com.zaltalin.app.core.ExamSubject
import com.zaltalin.app.data.jsonOrNull

/** /exam/progress?subject=X → parse JSON array; failure → emptyList(). */
suspend fun ExamViewModel.loadExamProgress(subject: ExamSubject): List<ExamProgress> =
    runCatching {
        api.get("/exam/progress?subject=${subject.id}").use { r ->
            val json = r.jsonOrNull()
            if (r.code == 200 && json != null) {
                val arr = json.optJSONArray("progress")
                buildList {
                    if (arr != null) {
                        for (i in 0 until arr.length()) {
                            // Entries that are not JSON objects are skipped, so they do not fail
                            // the whole list.
                            arr.optJSONObject(i)?.let { add(ExamProgress.fromJson(it)) }
                        }
                    }
                }
            } else emptyList()
        }
    }.getOrDefault(emptyList())

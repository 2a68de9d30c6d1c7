package com.zaltalin.app.ui

import com.zaltalin.app.core.ExamQuestion

/** Fetch the question set, capturing any failure in the returned Result. */
suspend fun ExamViewModel.openSetResult(subject: String, set: Int): Result<List<ExamQuestion>> =
    runCatching { fetchQuestions(subject, set) }

/*
 * Drives an exam screen through four phases: picking a subject, picking a set, answering a quiz
 * and viewing the result. All screen data sits in one immutable UiState inside a MutableStateFlow;
 * every action copies it with update and exposes it read-only through ui. Loading and submitting
 * run on Dispatchers.IO inside viewModelScope, and each outcome fills in either new data or an
 * error message. Subjects load from init, and openSet reads the subjectId stored by openSubject,
 * so a subject has to be opened before a set.
 */
package com.zaltalin.app.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.zaltalin.app.core.AuthException
import com.zaltalin.app.core.ExamProgress
import com.zaltalin.app.core.ExamQuestion
import com.zaltalin.app.core.ExamSetInfo
import com.zaltalin.app.core.ExamSubject
import com.zaltalin.app.data.ApiClient
import com.zaltalin.app.data.CacheStore
import com.zaltalin.app.data.errorMessage
import com.zaltalin.app.data.jsonOrNull
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONObject

class ExamViewModel(application: Application) : AndroidViewModel(application) {

    internal val api = ApiClient()

    enum class Phase { Subjects, Sets, Quiz, Result }

    data class QuizResult(val score: Int, val correct: Int, val total: Int, val bestScore: Int?)

    /**
     * loading defaults to true because init starts a load right away; answers maps a question id
     * to the chosen option index, and currentIndex points into questions.
     */
    data class UiState(
        val phase: Phase = Phase.Subjects,
        val loading: Boolean = true,
        val subjects: List<ExamSubject> = emptyList(),
        val subjectTitle: String = "",
        val subjectId: String = "",
        val setNum: Int = 1,
        val sets: List<ExamSetInfo> = emptyList(),
        val progress: List<ExamProgress> = emptyList(),
        val questions: List<ExamQuestion> = emptyList(),
        val answers: Map<Long, Int> = emptyMap(),
        val currentIndex: Int = 0,
        val submitting: Boolean = false,
        val result: QuizResult? = null,
        val error: String? = null,
        val cached: Boolean = false,
    )

    private val _ui = MutableStateFlow(UiState())
    val ui: StateFlow<UiState> = _ui.asStateFlow()

    internal val context get() = getApplication<Application>()

    init {
        loadSubjects()
    }

    /**
     * On failure the previous subjects list and phase are kept, and only loading and error change.
     */
    fun loadSubjects() {
        viewModelScope.launch {
            _ui.update { it.copy(loading = true, error = null) }
            withContext(Dispatchers.IO) { loadExamSubjects() }
                .onSuccess { subs ->
                    _ui.update { it.copy(loading = false, subjects = subs, phase = Phase.Subjects, error = null) }
                }.onFailure { e ->
                    _ui.update { it.copy(loading = false, error = e.message ?: "Failed to load subjects") }
                }
        }
    }

    /**
     * A missing "subjects" array yields an empty list; entries that are not objects, or that
     * ExamSubject.fromJson turns into null, are dropped.
     */
    internal fun parseSubjects(json: JSONObject): List<ExamSubject> {
        val arr = json.optJSONArray("subjects") ?: return emptyList()
        return (0 until arr.length()).mapNotNull { i -> arr.optJSONObject(i)?.let(ExamSubject::fromJson) }
    }

    fun openSubject(subject: ExamSubject) {
        viewModelScope.launch {
            _ui.update { it.copy(loading = true, subjectTitle = subject.title, subjectId = subject.id, phase = Phase.Sets, error = null) }
            loadSetsAndProgress(subject)
        }
    }

    private suspend fun loadSetsAndProgress(subject: ExamSubject) {
        val result = withContext(Dispatchers.IO) { loadExamManifest(subject) }
        var sets: List<ExamSetInfo> = emptyList()
        result.onSuccess { m -> sets = m.sets }
        // Progress is optional: a failed request yields an empty list
        val progressResult = withContext(Dispatchers.IO) { loadExamProgress(subject) }
        _ui.update {
            it.copy(
                loading = false,
                sets = sets,
                progress = progressResult,
                error = if (sets.isEmpty() && result.isFailure) {
                    result.exceptionOrNull()?.message ?: "Failed to load sets"
                } else {
                    null
                },
            )
        }
    }

    /**
     * subjectId is read before launching and comes from openSubject; answers and currentIndex are
     * reset before the fetch, and a failure returns the screen to the Sets phase.
     */
    fun openSet(set: Int) {
        val subjectId = _ui.value.subjectId
        viewModelScope.launch {
            _ui.update { it.copy(loading = true, phase = Phase.Quiz, setNum = set, answers = emptyMap(), currentIndex = 0, result = null, error = null) }
            withContext(Dispatchers.IO) { openSetResult(subjectId, set) }
                .onSuccess { qs ->
                    _ui.update { it.copy(loading = false, questions = qs) }
                }
                .onFailure { e ->
                    _ui.update { it.copy(loading = false, phase = Phase.Sets, error = e.message ?: "Failed to load questions") }
                }
        }
    }

    internal suspend fun fetchQuestions(subjectId: String, set: Int): List<ExamQuestion> {
        // For subject "bio" and set 3 the key is "exam:q:bio:3", so each subject and set pair has
        // its own cache entry.
        val key = "exam:q:$subjectId:$set"
        return try {
            api.get("/exam/questions?subject=$subjectId&set=$set&limit=100").use { resp ->
                val json = resp.jsonOrNull()
                // A non-200 status or an unreadable body throws here and is caught below, so
                // server errors fall back to the cache the same way network errors do.
                if (resp.code != 200 || json == null) throw AuthException(resp.errorMessage(json))
                // The cache is written only after a successful response and before parsing.
                CacheStore.put(context, key, json.toString())
                parseQuestions(json)
            }
        } catch (e: Exception) {
            // Fall back to the last cached copy when the request fails
            val cached = CacheStore.get(context, key) ?: throw e
            // If there is no cached copy, or the cached text fails to parse, the original request
            // exception is rethrown instead.
            runCatching { parseQuestions(JSONObject(cached)) }.getOrNull() ?: throw e
        }
    }

    private fun parseQuestions(json: JSONObject): List<ExamQuestion> {
        val arr = json.optJSONArray("questions") ?: return emptyList()
        return (0 until arr.length()).mapNotNull { i -> arr.optJSONObject(i)?.let(ExamQuestion::fromJson) }
    }

    fun selectAnswer(qid: Long, optionIndex: Int) {
        // Choosing again for the same qid replaces the earlier choice, because the map key is
        // overwritten.
        _ui.update { it.copy(answers = it.answers + (qid to optionIndex)) }
    }

    fun nextQuestion() {
        _ui.update { it.copy(currentIndex = it.currentIndex + 1) }
    }

    fun prevQuestion() {
        // Clamped so going back from the first question stays at index 0.
        _ui.update { it.copy(currentIndex = (it.currentIndex - 1).coerceAtLeast(0)) }
    }

    fun backToSubjects() {
        // Quiz state is cleared before reloading, so the subject list does not show leftover
        // answers or results.
        _ui.update { it.copy(phase = Phase.Subjects, questions = emptyList(), answers = emptyMap(), result = null, error = null) }
        loadSubjects()
    }

    fun backToSets() {
        _ui.update { it.copy(phase = Phase.Sets, questions = emptyList(), answers = emptyMap(), result = null, error = null) }
        val sub = _ui.value
        // Only the id and title come from state; the other constructor arguments are fixed zeros
        // and an empty string.
        val s = ExamSubject(sub.subjectId, sub.subjectTitle, 0L, 0, 0, "")
        viewModelScope.launch {
            _ui.update { it.copy(loading = true) }
            loadSetsAndProgress(s)
        }
    }

    fun retake() {
        // Questions are kept, so the same set is replayed without fetching it again.
        _ui.update { it.copy(phase = Phase.Quiz, answers = emptyMap(), currentIndex = 0, result = null) }
    }

    fun submit() {
        val state = _ui.value
        // With 10 questions and 8 answered, unanswered is 2 and the message reads "2 unanswered
        // questions"; with exactly 1, the plural s is dropped.
        val unanswered = state.questions.count { it.id !in state.answers }
        if (unanswered > 0) {
            _ui.update { it.copy(error = "You still have $unanswered unanswered question${if (unanswered == 1) "" else "s"}. Answer them or review first.") }
            return
        }
        viewModelScope.launch {
            _ui.update { it.copy(submitting = true, error = null) }
            // The state captured before launching is what gets submitted; on failure the phase
            // stays Quiz, so the user can try again.
            withContext(Dispatchers.IO) { submitResult(state) }
                .onSuccess { r ->
                    _ui.update { it.copy(submitting = false, result = r, phase = Phase.Result, error = null) }
                }
                .onFailure { e ->
                    _ui.update { it.copy(submitting = false, error = e.message ?: "Submission failed") }
                }
        }
    }

}

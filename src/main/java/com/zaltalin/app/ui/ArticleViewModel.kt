/*
 * Loads one article by id and publishes loading, article and error as a single state flow. Each
 * load call starts a coroutine that marks the state loading, fetches the article on the IO
 * dispatcher and caches its JSON on success. On any failure it parses the cached copy instead, and
 * the outcome is written back into the same state.
 */
package com.zaltalin.app.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.zaltalin.app.core.AuthException
import com.zaltalin.app.core.BlogDetail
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

class ArticleViewModel(application: Application) : AndroidViewModel(application) {
    private val api = ApiClient()

    // Application context, read on each access rather than stored.
    private val context: Application get() = getApplication()

    data class UiState(
        val loading: Boolean = true,
        val article: BlogDetail? = null,
        val error: String? = null
    )

    private val _ui = MutableStateFlow(UiState())
    val ui: StateFlow<UiState> = _ui.asStateFlow()

    fun load(articleId: String) {
        viewModelScope.launch {
            // Clears the old error but keeps any earlier article, so a reload still shows it while
            // loading.
            _ui.update { it.copy(loading = true, error = null) }
            val result = withContext(Dispatchers.IO) {
                // Writes and reads share this key, so a fallback only finds copies saved by an
                // earlier successful load of this id.
                val key = "blog:$articleId"
                runCatching {
                    try {
                        api.get("/blogs/$articleId").use { resp ->
                            val j = resp.jsonOrNull()
                            // A 200 without a parsable body counts as an error, as does any other
                            // status, and both reach the catch below.
                            if (resp.code == 200 && j != null) { CacheStore.put(context, key, j.toString()); BlogDetail.fromJson(j) }
                            else if (resp.code == 200) throw AuthException("Empty response from server")
                            else throw AuthException(resp.errorMessage(j))
                        }
                    } catch (e: Exception) {
                        // On failure, fall back to the cached copy if there is one.
                        val cached = CacheStore.get(context, key) ?: throw e
                        // An unreadable cached copy rethrows the network error, not the parse
                        // error.
                        runCatching { BlogDetail.fromJson(JSONObject(cached)) }.getOrNull() ?: throw e
                    }
                }
            }
            // A failure leaves the previous article in place alongside the new error.
            result.fold(
                onSuccess = { a -> _ui.update { it.copy(loading = false, article = a) } },
                onFailure = { e -> _ui.update { it.copy(loading = false, error = e.message ?: "Failed to load article") } }
            )
        }
    }
}

/*
 * Drives a blog list: it fetches categories and articles on IO threads, publishes each change as a
 * copied UiState through one StateFlow, and falls back to responses saved in CacheStore when a
 * request fails. Construction calls load, which fetches categories and then articles for the
 * selected category. Selecting a category, clearing the search or searching with a blank query
 * reloads the list, while search replaces it with server results. Each reload and search runs in
 * its own viewModelScope coroutine, and errors end up in UiState.error instead of being thrown.
 */
package com.zaltalin.app.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.zaltalin.app.core.AuthException
import com.zaltalin.app.core.BlogArticle
import com.zaltalin.app.data.ApiClient
import com.zaltalin.app.data.CacheStore
import com.zaltalin.app.data.errorMessage
import com.zaltalin.app.data.jsonOrNull
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.URLEncoder

/** URL-encodes [value] as UTF-8, using %20 for spaces. */
private fun urlEncode(value: String): String = URLEncoder.encode(value, "UTF-8").replace("+", "%20")

/**
 * Loads articles (all or filtered by category) and supports server-side
 * full-text search via GET /blogs/search?q=.
 */
class BlogsViewModel(application: Application) : AndroidViewModel(application) {

    // An empty selectedCategory means no filter, and loading starts true so the state shows
    // progress from construction until the first load finishes.
    data class UiState(
        val loading: Boolean = true,
        val refreshing: Boolean = false,
        val articles: List<BlogArticle> = emptyList(),
        val categories: List<String> = emptyList(),
        val selectedCategory: String = "",
        val query: String = "",
        val searching: Boolean = false,
        val error: String? = null,
    )

    private val _ui = MutableStateFlow(UiState())
    val ui: StateFlow<UiState> = _ui.asStateFlow()

    private val api = ApiClient()

    private val context: Application
        get() = getApplication()

    init {
        load()
    }

    /** Full load — loads both categories and articles. */
    fun load() {
        viewModelScope.launch {
            _ui.update { it.copy(loading = true, error = null) }
            // Categories are fetched before articles in the same coroutine, so the article request
            // starts only after the category request and its cache fallback have finished.
            val cats = withContext(Dispatchers.IO) { fetchCategories() }
            // An empty result, from an empty server list or from a failed request with no cache,
            // keeps the categories already shown.
            if (cats.isNotEmpty()) _ui.update { it.copy(categories = cats) }
            loadArticles()
        }
    }

    /** Selecting the already selected category clears the filter. */
    fun selectCategory(category: String) {
        // Example: with "Tech" selected, selecting "Tech" again sets the filter to "" and the next
        // load fetches all articles; the list is emptied first so old items are not shown under
        // the new filter.
        _ui.update {
            it.copy(
                selectedCategory = if (it.selectedCategory == category) "" else category,
                articles = emptyList(),
            )
        }
        loadArticles()
    }

    fun setQuery(value: String) {
        _ui.update { it.copy(query = value) }
    }

    /** Executes a server-side full-text search for the current query string. */
    fun search() {
        // A query of only spaces trims to empty and reloads the category list instead of
        // searching; the search request sends only q, not the selected category.
        val q = _ui.value.query.trim()
        if (q.isEmpty()) {
            loadArticles()
            return
        }
        viewModelScope.launch {
            _ui.update { it.copy(searching = true, error = null) }
            val result = withContext(Dispatchers.IO) {
                runCatching {
                    api.get("/blogs/search?q=${urlEncode(q)}").use { resp ->
                        val body = resp.jsonOrNull() ?: throw AuthException("Empty response from server")
                        if (resp.code != 200) throw AuthException(resp.errorMessage(body))
                        val arr = body.optJSONArray("results")
                        if (arr != null) {
                            (0 until arr.length()).mapNotNull { i ->
                                arr.optJSONObject(i)?.let { BlogArticle.fromJson(it) }
                            }
                        } else emptyList()
                    }
                }
            }
            // Search results are never cached, so a failure here leaves the current list in place
            // and only sets the error.
            result
                .onSuccess { items ->
                    _ui.update { it.copy(loading = false, articles = items, searching = false, error = null) }
                }
                .onFailure { e ->
                    _ui.update { it.copy(loading = false, searching = false, error = e.message ?: "Search failed") }
                }
        }
    }

    fun clearSearch() {
        _ui.update { it.copy(query = "") }
        loadArticles()
    }

    private fun loadArticles() {
        // The category is read before launching, so the request uses the filter in effect at call
        // time even if it changes while the coroutine waits.
        val category = _ui.value.selectedCategory
        viewModelScope.launch {
            _ui.update { it.copy(loading = true, error = null) }
            val result = withContext(Dispatchers.IO) {
                runCatching { fetchArticles(category) }
            }
            result
                .onSuccess { items ->
                    _ui.update { it.copy(loading = false, articles = items) }
                }
                .onFailure { e ->
                    _ui.update { it.copy(loading = false, error = e.message ?: "Failed to load articles") }
                }
        }
    }

    /** Fetches categories, falling back to the cached response when the request fails. */
    private suspend fun fetchCategories(): List<String> {
        val cacheKey = "blogs:cats"
        try {
            api.get("/blogs/categories").use { resp ->
                val body = resp.jsonOrNull()
                // Only a 200 response with a JSON body is cached; any other status, or any
                // exception thrown inside the try, including one from CacheStore.put, drops to the
                // cache read below.
                if (resp.code == 200 && body != null) {
                    val arr = body.optJSONArray("categories")
                    val cats = if (arr != null) {
                        (0 until arr.length()).mapNotNull { idx ->
                            arr.optJSONObject(idx)?.optString("name")?.takeIf { it.isNotEmpty() }
                        }
                    } else emptyList()
                    CacheStore.put(context, cacheKey, body.toString())
                    return cats
                }
            }
        } catch (_: Exception) {
        }
        // With no cached entry the result is an empty list, and a cached value that is not valid
        // JSON also yields an empty list instead of throwing.
        val raw = CacheStore.get(context, cacheKey) ?: return emptyList()
        return runCatching {
            val arr = JSONObject(raw).optJSONArray("categories")
            if (arr == null) emptyList()
            else (0 until arr.length()).mapNotNull { idx ->
                arr.optJSONObject(idx)?.optString("name")?.takeIf { it.isNotEmpty() }
            }
        }.getOrElse { emptyList() }
    }

    /** Fetches articles; on failure uses the cached response, or rethrows if nothing is cached. */
    private suspend fun fetchArticles(category: String): List<BlogArticle> {
        // Each category has its own cache entry, e.g. "Tech" uses "blogs:list:Tech" and no filter
        // uses "blogs:list".
        val cacheKey = if (category.isEmpty()) "blogs:list" else "blogs:list:$category"
        try {
            // URLEncoder writes spaces as "+" and a literal plus as "%2B", so the replacement
            // changes only spaces: "a b+c" becomes "a+b%2Bc" and then "a%20b%2Bc".
            val url = if (category.isEmpty()) "/blogs?limit=50" else "/blogs?category=${urlEncode(category)}&limit=50"
            api.get(url).use { resp ->
                val body = resp.jsonOrNull()
                if (resp.code == 200 && body != null) {
                    val arr = body.optJSONArray("articles")
                    val list = if (arr != null) {
                        (0 until arr.length()).mapNotNull { idx ->
                            arr.optJSONObject(idx)?.let { BlogArticle.fromJson(it) }
                        }
                    } else emptyList()
                    CacheStore.put(context, cacheKey, body.toString())
                    return list
                }
                if (resp.code == 200 && body == null) {
                    throw AuthException("Empty response from server")
                }
                // These throws happen inside the try, so a server error is caught below and also
                // falls back to the cache.
                throw AuthException(resp.errorMessage(body))
            }
        } catch (network: Exception) {
            // The exception is rethrown only when nothing is cached; a cached entry that fails to
            // parse returns an empty list rather than an error.
            val cached = CacheStore.get(context, cacheKey) ?: throw network
            return runCatching {
                val arr = JSONObject(cached).optJSONArray("articles")
                if (arr == null) emptyList<BlogArticle>()
                else (0 until arr.length()).mapNotNull { idx ->
                    arr.optJSONObject(idx)?.let { BlogArticle.fromJson(it) }
                }
            }.getOrElse { emptyList() }
        }
    }
}

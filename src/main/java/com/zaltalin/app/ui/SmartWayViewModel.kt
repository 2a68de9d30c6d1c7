/*
 * Drives a chat screen: it loads the conversation list, opens one conversation's messages, sends
 * messages and deletes conversations, publishing everything through one UiState flow. Each network
 * call runs on the IO dispatcher inside runCatching, and the result is applied back through
 * _ui.update. The list and conversation loads save each good response in CacheStore and fall back
 * to that copy when a request fails. A send first shows the user's text, then appends the reply
 * and reloads the list.
 */
package com.zaltalin.app.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.zaltalin.app.core.AuthException
import com.zaltalin.app.core.ChatCitation
import com.zaltalin.app.core.ChatMessage
import com.zaltalin.app.core.ConversationSummary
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

class SmartWayViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Immutable snapshot of the screen. loading defaults to true because init starts a list load
     * at once.
     */
    data class UiState(
        val loading: Boolean = true,
        val conversations: List<ConversationSummary> = emptyList(),
        val activeId: String? = null,
        val activeTitle: String = "",
        val messages: List<ChatMessage> = emptyList(),
        val messagesLoading: Boolean = false,
        val sending: Boolean = false,
        val newChat: Boolean = false,   // true while composing a new conversation
        val error: String? = null,
    )

    private val api = ApiClient()
    private val context: Application get() = getApplication()

    /**
     * Every change goes through update, which applies its lambda atomically, so coroutines that
     * finish at the same time do not overwrite each other's fields.
     */
    private val _ui = MutableStateFlow(UiState())
    val ui: StateFlow<UiState> = _ui.asStateFlow()

    init {
        loadConversations()
    }

    fun loadConversations() {
        viewModelScope.launch {
            _ui.update { it.copy(loading = true, error = null) }
            val result = withContext(Dispatchers.IO) {
                runCatching {
                    // Cache key for the list; each successful response replaces the stored copy.
                    val key = "sw:convs"
                    try {
                        api.get("/smartway/conversations").use { r ->
                            val b = r.jsonOrNull()
                            // A non-200 status or an unreadable body throws here, so server errors
                            // also reach the catch and use the cached copy.
                            if (r.code != 200 || b == null) throw AuthException(r.errorMessage(b))
                            CacheStore.put(context, key, b.toString())
                            parseConversations(b)
                        }
                    } catch (e: Exception) {
                        // Fall back to the last cached copy when the request fails.
                        val raw = CacheStore.get(context, key) ?: throw e
                        // If the cached text cannot be parsed, the original request error is
                        // rethrown, not the parse error.
                        runCatching { parseConversations(JSONObject(raw)) }.getOrNull() ?: throw e
                    }
                }
            }
            // error stays null on success because it was cleared when the load started.
            result.onSuccess { convs -> _ui.update { it.copy(loading = false, conversations = convs) } }
                .onFailure { e ->
                    _ui.update { it.copy(loading = false, error = e.message ?: "Failed to load conversations") }
                }
        }
    }

    private fun parseConversations(b: JSONObject): List<ConversationSummary> {
        // A body without a "conversations" array gives an empty list, and entries that are not
        // objects are skipped.
        val arr = b.optJSONArray("conversations") ?: return emptyList()
        return buildList { for (i in 0 until arr.length()) arr.optJSONObject(i)?.let { add(ConversationSummary.fromJson(it)) } }
    }

    fun openConversation(id: String) {
        viewModelScope.launch {
            // activeId is set before the fetch so the guards below can tell whether this
            // conversation is still the one shown.
            _ui.update { it.copy(activeId = id, messagesLoading = true, newChat = false, error = null) }
            val result = withContext(Dispatchers.IO) {
                runCatching {
                    // Each conversation is cached under its own id.
                    val key = "sw:conv:$id"
                    try {
                        api.get("/smartway/conversations/$id").use { r ->
                            val b = r.jsonOrNull()
                            if (r.code != 200 || b == null) throw AuthException(r.errorMessage(b))
                            CacheStore.put(context, key, b.toString())
                            parseConversation(b)
                        }
                    } catch (e: Exception) {
                        // Fall back to the last cached copy when the request fails.
                        val raw = CacheStore.get(context, key) ?: throw e
                        runCatching { parseConversation(JSONObject(raw)) }.getOrNull() ?: throw e
                    }
                }
            }
            // On failure the previous messages and title stay on screen; only the loading flag and
            // the error change. A load that ends after another conversation was opened changes
            // nothing.
            result.onSuccess { (title, msgs) ->
                _ui.update { if (it.activeId != id) it else it.copy(activeTitle = title, messages = msgs, messagesLoading = false) }
            }.onFailure { e ->
                _ui.update { if (it.activeId != id) it else it.copy(messagesLoading = false, error = e.message ?: "Failed to load conversation") }
            }
        }
    }

    private fun parseConversation(b: JSONObject): Pair<String, List<ChatMessage>> {
        // A missing title becomes an empty string.
        val title = b.optString("title", "")
        val arr = b.optJSONArray("messages") ?: return title to emptyList()
        val msgs = buildList { for (i in 0 until arr.length()) arr.optJSONObject(i)?.let { add(ChatMessage.fromJson(it)) } }
        return title to msgs
    }

    fun startNewChat() {
        // Clearing activeId makes the next send omit conversation_id.
        _ui.update { it.copy(activeId = null, activeTitle = "", messages = emptyList(), newChat = true, error = null) }
    }

    fun backToConversations() {
        _ui.update { it.copy(activeId = null, messages = emptyList(), messagesLoading = false, newChat = false, error = null) }
    }

    fun sendMessage(text: String) {
        val t = text.trim()
        // Blank text after trimming, or a send already in flight, is ignored.
        if (t.isEmpty() || _ui.value.sending) return
        viewModelScope.launch {
            // This snapshot records which conversation the send belongs to (activeId and newChat)
            // before the optimistic message is added.
            val state = _ui.value
            val optimistic = ChatMessage("user", t)
            _ui.update { it.copy(sending = true, messages = it.messages + optimistic, error = null) }
            val result = withContext(Dispatchers.IO) {
                runCatching {
                    val body = JSONObject().apply {
                        put("message", t)
                        // With no active conversation, as after startNewChat, the request carries
                        // only the message.
                        state.activeId?.let { put("conversation_id", it) }
                    }
                    api.postJson("/smartway/message", body).use { r ->
                        val b = r.jsonOrNull() ?: throw AuthException("Empty response from server")
                        // A 200 reply still fails unless the body has a "response" key.
                        if (r.code != 200 || !b.has("response")) throw AuthException(r.errorMessage(b))
                        val reply = ChatMessage(
                            "assistant", b.optString("response"),
                            b.optJSONArray("citations")?.let { arr ->
                                (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.let { c -> ChatCitation.fromJson(c) } }
                            } ?: emptyList(),
                        )
                        // An empty conversation_id becomes null so the current activeId is kept,
                        // and a missing title falls back to the title at send time. For example, a
                        // new chat with activeId null that gets back "c1" ends with activeId "c1"
                        // and newChat false.
                        Triple(b.optString("conversation_id").takeIf { it.isNotEmpty() },
                            b.optString("title", state.activeTitle), reply)
                    }
                }
            }
            result.onSuccess { (newId, newTitle, reply) ->
                // A reply that arrives after the user left the conversation it was sent in only
                // ends the send; the conversation now shown keeps its title and messages.
                _ui.update {
                    // The reply is applied only if both activeId and newChat still match the
                    // snapshot. Otherwise only the sending flag is cleared.
                    if (it.activeId != state.activeId || it.newChat != state.newChat) it.copy(sending = false)
                    else it.copy(
                        sending = false,
                        activeId = newId ?: it.activeId,
                        activeTitle = newTitle,
                        messages = it.messages + reply,
                        newChat = false,
                    )
                }
                // The list reload runs whether or not the reply was applied to the visible
                // conversation.
                loadConversations()  // refresh the conversation list
            }.onFailure { e ->
                // Keep the optimistic user message but surface the failure.
                _ui.update { it.copy(sending = false, error = e.message ?: "Message failed") }
            }
        }
    }

    fun deleteConversation(id: String) {
        viewModelScope.launch {
            // ok succeeds whenever api.delete returns without throwing, and then the list is
            // reloaded. A thrown error leaves the state, including error, unchanged.
            val ok = withContext(Dispatchers.IO) { runCatching { api.delete("/smartway/conversations/$id") } }
            if (ok.isSuccess) loadConversations()
        }
    }

}

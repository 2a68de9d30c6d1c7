package com.zaltalin.app.core

import android.content.Context
import android.webkit.CookieManager
import androidx.compose.ui.geometry.Offset
import com.zaltalin.app.data.ApiClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Owns login/register/logout logic against the backend and the cookie jar.
 */
object SessionManager {
    private val _state = MutableStateFlow<AuthState>(AuthState.Loading)
    val state: StateFlow<AuthState> = _state.asStateFlow()
    private lateinit var api: ApiClient
    private lateinit var prefs: Preferences

    fun init(context: Context) {
        // A second call is a no-op, so the ApiClient and Preferences created first stay in use.
        if (::api.isInitialized) return
        api = ApiClient()
        prefs = Preferences(context.applicationContext)
    }

    /**
     * Shows Loading while the session state is re-read from the server; a login already held stays
     * in place meanwhile, so refresh can keep it when the backend can't be reached.
     */
    suspend fun restore() {
        if (_state.value !is AuthState.LoggedIn) _state.value = AuthState.Loading
        _state.value = refresh()
    }

    /**
     * Pull the session state from the server. If the backend can't be reached,
     * an existing login is kept; otherwise the user counts as logged out.
     */
    suspend fun refresh(): AuthState = withContext(Dispatchers.IO) {
        try {
            api.get("/auth/session").use { resp ->
                if (resp.code == 200) {
                    // A missing body parses as an empty string, which JSONObject rejects. The
                    // catch below then treats it as a failed call.
                    val obj = JSONObject(resp.body?.string().orEmpty())
                    if (obj.optBoolean("authenticated")) {
                        val user = SessionUser.fromJson(obj.optJSONObject("user"))
                        // An authenticated response whose user can't be parsed counts as logged
                        // out.
                        if (user != null) AuthState.LoggedIn(user) else AuthState.LoggedOut
                    } else {
                        AuthState.LoggedOut
                    }
                } else {
                    AuthState.LoggedOut
                }
            }
        } catch (e: Exception) {
            (_state.value as? AuthState.LoggedIn) ?: AuthState.LoggedOut
        }
    }

    /** Log in with the drawing [strokes]. Returns Result with hint on failure. */
    suspend fun login(userId: String, strokes: List<List<Offset>>): Result<Unit> =
        withContext(Dispatchers.IO) {
            try {
                val body = JSONObject()
                    .put("userId", userId)
                    .put("drawing", JSONObject().put("strokes", strokesToJson(strokes)))
                    .put("deviceHash", prefs.deviceHash)
                api.postJson("/auth/session", body).use { resp ->
                    val obj = JSONObject(resp.body?.string().orEmpty())
                    if (resp.code == 200 && obj.optBoolean("ok")) {
                        val uuidHash = obj.optString("uuidHash")
                        // Only a 64-character value replaces the stored device hash. A missing or
                        // short uuidHash leaves the old one in place.
                        if (uuidHash.length == 64) prefs.deviceHash = uuidHash
                        // The state is re-read from the server rather than built from this
                        // response, so it shows what the server's session reports.
                        _state.value = refresh()
                        Result.success(Unit)
                    } else {
                        Result.failure(AuthException(obj.optString("error", "Pattern mismatch")))
                    }
                }
            } catch (e: Exception) {
                Result.failure(e)
            }
        }

    /** Register by posting each drawing sample in turn, reusing the uuid the server hands back. */
    suspend fun register(userId: String, samples: List<List<List<Offset>>>): Result<Unit> =
        withContext(Dispatchers.IO) {
            try {
                var uuid: String? = null
                samples.forEachIndexed { i, sample ->
                    val body = JSONObject()
                        .put("userId", userId)
                        .put("drawing", JSONObject().put("strokes", strokesToJson(sample)))
                        .put("sampleIndex", i)
                    if (uuid != null) body.put("uuid", uuid)
                    api.postJson("/identity/register", body).use { resp ->
                        val obj = JSONObject(resp.body?.string().orEmpty())
                        // Failure on any sample stops the loop, and later samples are not sent.
                        if (resp.code != 200 || !obj.optBoolean("ok")) {
                            throw AuthException(obj.optString("error", "Registration failed"))
                        }
                        val u = obj.optString("uuid")
                        // An empty uuid in a later response keeps the earlier value, and that
                        // value is still sent with the next sample.
                        if (u.isNotEmpty()) uuid = u
                    }
                }
                // This also throws when [samples] is empty, because no request is made and uuid
                // stays null.
                if (uuid == null) throw AuthException("Account created but no uuid was returned")
                Result.success(Unit)
            } catch (e: Exception) {
                Result.failure(e)
            }
        }

    suspend fun logout() = withContext(Dispatchers.IO) {
        try {
            api.delete("/auth/session")
        } catch (e: Exception) {
            // the local session is cleared even if the server can't be reached
        }
        // The session lives in the WebView cookie jar. Clearing it and flushing to disk stops a
        // restart from restoring the login.
        CookieManager.getInstance().removeAllCookies(null)
        CookieManager.getInstance().flush()
        // This runs after the server call whether or not it succeeded, so logout always ends
        // locally in LoggedOut.
        prefs.clear()
        _state.value = AuthState.LoggedOut
    }

    // ---- serialization helper ----
    private fun strokesToJson(strokes: List<List<Offset>>): JSONArray {
        val arr = JSONArray()
        strokes.forEach { stroke ->
            val pts = JSONArray()
            stroke.forEach { p ->
                pts.put(JSONObject().put("x", p.x.toDouble()).put("y", p.y.toDouble()))
            }
            arr.put(pts)
        }
        return arr
    }
}

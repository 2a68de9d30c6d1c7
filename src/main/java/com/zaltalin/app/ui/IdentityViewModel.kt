/*
 * Holds the state of an identity screen in one StateFlow and keeps it in step with the server.
 * load fetches the profile when the model is created. sendCode and verifyCode run the email check,
 * and submitId sends ID details; a successful verify or submit calls load again. Each request runs
 * on Dispatchers.IO inside runCatching, and any non-200 or not-"ok" reply becomes an AuthException
 * whose message is shown in error. The expected order is setEmail, sendCode, setCode, verifyCode.
 */
package com.zaltalin.app.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.zaltalin.app.core.AuthException
import com.zaltalin.app.core.IdentityProfile
import com.zaltalin.app.data.ApiClient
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

/**
 * Drives the identity flow: email verification and ID submission.
 *
 * Each action calls the server and renders the returned profile snapshot.
 */
class IdentityViewModel(application: Application) : AndroidViewModel(application) {

    internal val api = ApiClient()

    /**
     * loading starts true because init calls load at once, while busy covers the three action
     * calls; error and info are messages that each action clears when it starts.
     */
    data class UiState(
        val loading: Boolean = true,
        val profile: IdentityProfile? = null,
        val busy: Boolean = false,
        val error: String? = null,
        val info: String? = null,
        // Email verification sub-state
        val codeSent: Boolean = false,
        val email: String = "",
        val code: String = "",
    )

    /**
     * The only writable copy of the state; every change goes through update so concurrent copies
     * don't overwrite each other.
     */
    private val _ui = MutableStateFlow(UiState())
    val ui: StateFlow<UiState> = _ui.asStateFlow()

    /**
     * Runs the first fetch, so the initial state with loading true holds until the profile or an
     * error arrives.
     */
    init { load() }

    /** Fetch the current identity profile from the server. */
    fun load() {
        viewModelScope.launch {
            // Clears any old error but keeps the previous profile, so a refresh after verify or
            // submit still shows the last snapshot.
            _ui.update { it.copy(loading = true, error = null) }
            // Network, parse and server failures all come back as a failed Result instead of
            // escaping the launch.
            val result = withContext(Dispatchers.IO) {
                runCatching {
                    api.get("/identity/tiers").use { resp ->
                        val json = resp.jsonOrNull() ?: throw AuthException("Empty response from server")
                        // A 200 reply still fails when "ok" is false or missing, since optBoolean
                        // returns false for an absent key.
                        if (resp.code != 200 || !json.optBoolean("ok")) {
                            throw AuthException(resp.errorMessage(json))
                        }
                        IdentityProfile.fromJson(json)
                    }
                }
            }
            // These callbacks run after withContext returns, back on the viewModelScope
            // dispatcher.
            result
                .onSuccess { profile ->
                    _ui.update { it.copy(loading = false, profile = profile) }
                }
                .onFailure { e ->
                    val msg = e.message ?: "Failed to load identity"
                    _ui.update { it.copy(loading = false, error = msg) }
                }
        }
    }

    fun setEmail(value: String) = _ui.update {
        // Caps the email at 120 characters and clears the entered code and codeSent, so editing
        // the address returns the screen to the send step.
        it.copy(email = value.take(120), code = "", codeSent = false, error = null, info = null)
    }

    fun setCode(value: String) = _ui.update {
        // Keeps only digits and at most six of them, e.g. "12a-345678" becomes "123456".
        it.copy(code = value.filter { c -> c.isDigit() }.take(6), error = null)
    }

    /** Send (or resend) a verification code to the user's email address. */
    fun sendCode() {
        // The trimmed value goes to the server, while the stored email keeps any spaces the user
        // typed.
        val email = _ui.value.email.trim()
        // Validation errors are set at once, and no request is started.
        if (email.isBlank()) {
            _ui.update { it.copy(error = "Enter your email address") }
            return
        }
        viewModelScope.launch {
            _ui.update { it.copy(busy = true, error = null, info = null) }
            val result = withContext(Dispatchers.IO) {
                runCatching {
                    val body = JSONObject().put("email", email)
                    api.postJson("/identity/email/send", body).use { resp ->
                        val json = resp.jsonOrNull() ?: throw AuthException("Empty response from server")
                        if (resp.code != 200 || !json.optBoolean("ok")) {
                            throw AuthException(resp.errorMessage(json))
                        }
                        // The server's message is preferred; it becomes info, and codeSent
                        // switches the screen to code entry.
                        json.optString("message", "Verification code sent")
                    }
                }
            }
            result
                .onSuccess { message ->
                    _ui.update { it.copy(busy = false, info = message, codeSent = true) }
                }
                .onFailure { e ->
                    val msg = e.message ?: "Could not send code"
                    _ui.update { it.copy(busy = false, error = msg) }
                }
        }
    }

    /** Verify the 6-digit code the user entered. */
    fun verifyCode() {
        val code = _ui.value.code
        // setCode already strips non-digits, so checking the length of six is enough here.
        if (code.length != 6) {
            _ui.update { it.copy(error = "Enter the 6-digit code") }
            return
        }
        viewModelScope.launch {
            _ui.update { it.copy(busy = true, error = null, info = null) }
            val result = withContext(Dispatchers.IO) {
                runCatching {
                    val body = JSONObject().put("code", code)
                    api.postJson("/identity/email/verify", body).use { resp ->
                        val json = resp.jsonOrNull() ?: throw AuthException("Empty response from server")
                        if (resp.code != 200 || !json.optBoolean("ok")) {
                            throw AuthException(resp.errorMessage(json))
                        }
                        json.optString("message", "Email verified")
                    }
                }
            }
            result
                .onSuccess {
                    _ui.update {
                        // Resets the email sub-state so the code form closes before the profile
                        // reload.
                        it.copy(busy = false, info = null, error = null, codeSent = false, code = "")
                    }
                    // load starts its own coroutine and isn't awaited, so busy is already false
                    // while loading turns true.
                    load() // refresh profile
                }
                .onFailure { e ->
                    val msg = e.message ?: "Verification failed"
                    _ui.update { it.copy(busy = false, error = msg) }
                }
        }
    }

    /**
     * Submit government-ID metadata + consent + photo(s).
     * [backDataUrl] is only sent when it is not blank.
     */
    fun submitId(
        idType: String,
        idNumber: String,
        consent: Boolean,
        frontDataUrl: String?,
        backDataUrl: String?,
    ) {
        // Checks run in order and only the first failure is reported.
        if (idType.isBlank()) {
            _ui.update { it.copy(error = "Select an ID type") }
            return
        }
        if (idNumber.isBlank()) {
            _ui.update { it.copy(error = "Enter the ID number") }
            return
        }
        if (!consent) {
            _ui.update { it.copy(error = "You must consent to ID verification") }
            return
        }
        if (frontDataUrl.isNullOrBlank()) {
            _ui.update { it.copy(error = "Attach a photo of the front of your ID") }
            return
        }
        viewModelScope.launch {
            _ui.update { it.copy(busy = true, error = null, info = null) }
            val result = withContext(Dispatchers.IO) {
                runCatching {
                    val body = JSONObject()
                        .put("idType", idType)
                        .put("idNumber", idNumber)
                        .put("consent", consent)
                        .put("front", frontDataUrl)
                    // The front image is known to be non-blank from the check above; the back
                    // image is optional and is left out when blank.
                    if (!backDataUrl.isNullOrBlank()) body.put("back", backDataUrl)
                    api.postJson("/identity/id/submit", body).use { resp ->
                        val json = resp.jsonOrNull() ?: throw AuthException("Empty response from server")
                        if (resp.code != 200 || !json.optBoolean("ok")) {
                            throw AuthException(resp.errorMessage(json))
                        }
                        json.optString("message", "ID submitted for review")
                    }
                }
            }
            result
                .onSuccess {
                    // Clears the messages, then relies on the reloaded profile to show the result
                    // of the submission.
                    _ui.update { it.copy(busy = false, info = null, error = null) }
                    load() // refresh profile
                }
                .onFailure { e ->
                    val msg = e.message ?: "Submission failed"
                    _ui.update { it.copy(busy = false, error = msg) }
                }
        }
    }
}

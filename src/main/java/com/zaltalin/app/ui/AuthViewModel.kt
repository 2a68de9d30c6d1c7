/*
 * Exposes sign-in, registration and logout to the UI by forwarding each to the shared
 * SessionManager inside viewModelScope coroutines, and mirrors progress and errors in state flows.
 * Construction starts a coroutine that calls SessionManager.init and then restore, in that order.
 * Login and registration both write loginError, so a failure from either shows in the same place
 * until the next attempt or clearError resets it.
 */
package com.zaltalin.app.ui

import android.app.Application
import androidx.compose.ui.geometry.Offset
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.zaltalin.app.core.AuthState
import com.zaltalin.app.core.SessionManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class AuthViewModel(application: Application) : AndroidViewModel(application) {

    /** Session state is shared globally through [SessionManager]. */
    val authState: StateFlow<AuthState> = SessionManager.state

    val isLoggingIn    = MutableStateFlow(false)
    private val _loginError = MutableStateFlow<String?>(null)
    val loginError      : StateFlow<String?> = _loginError.asStateFlow()

    private val _isRegistering = MutableStateFlow(false)
    val isRegistering: StateFlow<Boolean> = _isRegistering.asStateFlow()

    /** True once a registration attempt succeeds. */
    private val _registered = MutableStateFlow(false)
    val registered: StateFlow<Boolean> = _registered.asStateFlow()

    init {
        viewModelScope.launch {
            SessionManager.init(application)
            SessionManager.restore()
        }
    }

    fun login(userId: String, strokes: List<List<Offset>>) {
        viewModelScope.launch {
            // The old message is cleared before the call so it is not shown during a new attempt;
            // a successful result leaves the error null.
            _loginError.value = null
            isLoggingIn.value = true
            val result = SessionManager.login(userId, strokes)
            if (result.isFailure) {
                // A failure whose exception has no message gets this fixed text instead.
                _loginError.value = result.exceptionOrNull()?.message ?: "Sign in failed"
            }
            isLoggingIn.value = false
        }
    }

    /** Registers [userId] with the drawn [samples]. */
    fun register(userId: String, samples: List<List<List<Offset>>>) {
        viewModelScope.launch {
            _loginError.value = null
            // This is reset first so a success from an earlier attempt is not reported while this
            // one runs.
            _registered.value = false
            _isRegistering.value = true
            val result = SessionManager.register(userId, samples)
            if (result.isSuccess) {
                _registered.value = true
            } else {
                _loginError.value = result.exceptionOrNull()?.message ?: "Registration failed"
            }
            _isRegistering.value = false
        }
    }

    fun logout() { viewModelScope.launch { SessionManager.logout() } }
    fun clearError() { _loginError.value = null }
}

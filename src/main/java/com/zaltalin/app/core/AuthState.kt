package com.zaltalin.app.core

/**
 * Represents the current authentication state of the user.
 *
 * - [Loading]          → session not yet resolved
 * - [LoggedIn]         → user is authenticated
 * - [LoggedOut]        → no session found
 */
sealed class AuthState {
    object Loading : AuthState()
    /**
     * LoggedIn is the only state that carries a user; Loading and LoggedOut are singletons.
     */
    data class LoggedIn(val user: SessionUser) : AuthState()
    object LoggedOut : AuthState()
}

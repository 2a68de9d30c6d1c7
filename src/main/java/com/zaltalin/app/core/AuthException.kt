/*
 * Declares an Exception subclass that carries nothing beyond its message string.
 */
package com.zaltalin.app.core

class AuthException(message: String) : Exception(message)

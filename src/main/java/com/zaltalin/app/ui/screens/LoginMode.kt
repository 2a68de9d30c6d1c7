package com.zaltalin.app.ui.screens

/**
 * Private at top level, so only this file can use it.
 */
private enum class LoginMode { SignIn, Register }

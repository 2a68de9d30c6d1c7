/*
 * Sets up the Compose UI. When the activity is created, it renders AppRoot inside ZaltalinTheme,
 * so every screen AppRoot draws gets the theme.
 */
package com.zaltalin.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.zaltalin.app.ui.navigation.AppRoot
import com.zaltalin.app.ui.theme.ZaltalinTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { ZaltalinTheme { AppRoot() } }
    }
}

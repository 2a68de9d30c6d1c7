package com.zaltalin.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.zaltalin.app.ui.screens.ExamScreen

// Content shown for the exam destination of the navigation graph.
object `ComposableSingletons$AppRootKt` {
  /**
   * The back stack entry is ignored because ExamScreen takes no arguments.
   */
  internal val `lambda-1`: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    ExamScreen()
  }
}

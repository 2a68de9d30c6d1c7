package com.zaltalin.app

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.junit4.ComposeTestRule
import org.robolectric.Shadows.shadowOf

/** The WebViews under [view]. */
fun webViews(view: View): List<WebView> = when (view) {
    is WebView -> listOf(view)
    is ViewGroup -> (0 until view.childCount).flatMap { webViews(view.getChildAt(it)) }
    else -> emptyList()
}

/** The HTML last handed to each WebView under [view] through loadDataWithBaseURL. */
fun loadedHtml(view: View): List<String> = webViews(view).mapNotNull { shadowOf(it).lastLoadDataWithBaseURL?.data }

/** Waits until a WebView in [activity] has loaded HTML containing [part], and returns that HTML. */
fun ComposeTestRule.waitForHtml(activity: Activity, part: String): String {
    // waitForIdle lets the main looper run, which lays out the new screen and creates its WebView.
    waitUntil(10_000) { waitForIdle(); loadedHtml(activity.window.decorView).any { part in it } }
    return loadedHtml(activity.window.decorView).first { part in it }
}

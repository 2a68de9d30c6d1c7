/*
 * Launches MainActivity against the default Backend, whose session check answers not signed in,
 * and checks that the sign-in screen shows its label, logo and drawing pad.
 */
package com.zaltalin.app

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    /**
     * Order 0: the server and its base setting must exist before the activity starts.
     */
    @get:Rule(order = 0) val backend = Backend()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun loggedOutStartShowsSignIn() {
        compose.waitForText("User ID")
        compose.onNodeWithContentDescription("Acme logo").assertIsDisplayed()
        compose.onNodeWithTag("drawPad").assertIsDisplayed()
    }
}

/*
 * Drives the Identity tab of a signed-in user through e-mail verification and ID submission. Each
 * test sets the GET /identity/tiers body before opening the tab, and the routes for the submit
 * calls swap in a new tiers body when they succeed, so the refetch that follows shows the changed
 * status. Local checks run before any request, which the request counts prove.
 */
package com.zaltalin.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayInputStream
import java.util.Base64

/** The identity tiers on the Identity tab, signed in: e-mail verification and ID submission. */
@RunWith(RobolectricTestRunner::class)
class IdentityTest {
    @get:Rule(order = 0) val backend = Backend { signedIn() }
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun emailIsVerifiedWithTheCode() {
        open(tiers())
        click("Send code")
        compose.waitForText("Enter your email address")
        // Padded with spaces; the request below carries it trimmed.
        compose.onNodeWithTag("email").performTextInput("  ann@example.com ")
        // Set only after the empty-address check, and a single request is seen, so that check sent
        // nothing.
        backend.on("POST /identity/email/send", """{"ok":true,"message":"Code sent"}""")
        click("Send code")
        compose.waitForText("Code sent")
        assertEquals("ann@example.com", backend.requests("POST /identity/email/send").single().json().getString("email"))

        compose.onNodeWithTag("code").performTextInput("123")
        click("Verify")
        // Three digits are rejected on the device; the verify requests below hold only the later
        // two codes.
        compose.waitForText("Enter the 6-digit code")
        backend.routes["POST /identity/email/verify"] = { r ->
            if (r.json().getString("code") != "123456") {
                MockResponse().setResponseCode(400).setBody("""{"error":"Invalid verification code"}""")
            } else {
                // Correct code: later tier fetches report the address verified.
                backend.on("GET /identity/tiers", tiers(email = "ann@example.com", t2 = true))
                MockResponse().setBody("""{"ok":true,"message":"Email verified"}""")
            }
        }
        compose.onNodeWithTag("code").performTextReplacement("000000")
        click("Verify")
        compose.waitForText("Invalid verification code")
        // Separators are dropped, so this goes out as 123456.
        compose.onNodeWithTag("code").performTextReplacement("12-34 56")
        click("Verify")
        compose.waitForText("Verified: ann@example.com")
        assertEquals(listOf("000000", "123456"), backend.requests("POST /identity/email/verify").map { it.json().getString("code") })
    }

    @Test
    fun idIsSubmittedWithTheFrontPhoto() {
        open(tiers(t3 = true))
        compose.waitForText("Status: none")
        click("Submit ID")
        // Checks run in order: ID type, consent, then front photo, each blocking the submit.
        compose.waitForText("Select an ID type")
        compose.onNodeWithTag("idType").performTextInput("passport")
        compose.onNodeWithTag("idNumber").performTextInput("X123")
        click("Submit ID")
        compose.waitForText("You must consent to ID verification")
        // The consent switch is the only toggleable node on the screen.
        compose.onNode(isToggleable()).performScrollTo().performClick()
        click("Submit ID")
        compose.waitForText("Attach a photo of the front of your ID")

        val photo = byteArrayOf(1, 2, 3, 4, 5)
        val uri = Uri.parse("content://photos/front.jpg")
        // Robolectric's content resolver serves these five bytes for the uri the picker result
        // returns.
        shadowOf(compose.activity.contentResolver).registerInputStream(uri, ByteArrayInputStream(photo))
        click("Front photo")
        // The Front photo button starts a GET_CONTENT picker; its result is handed back with the
        // uri as data.
        val picker = shadowOf(compose.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
        shadowOf(compose.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(uri))
        compose.waitForText("Front photo ✓")

        // Success switches the tiers body to pending, so the refetch shows it.
        backend.routes["POST /identity/id/submit"] = {
            backend.on("GET /identity/tiers", tiers(t3 = true, status = "pending"))
            MockResponse().setBody("""{"ok":true,"message":"Submitted"}""")
        }
        click("Submit ID")
        compose.waitForText("Status: pending")
        val body = backend.requests("POST /identity/id/submit").single().json()
        assertEquals(listOf("passport", "X123"), listOf(body.getString("idType"), body.getString("idNumber")))
        assertTrue(body.getBoolean("consent"))
        val front = body.getString("front")
        // The photo goes as a data URL whose base64 part decodes to the exact picked bytes.
        assertTrue(front.startsWith("data:image/") && ";base64," in front)
        assertArrayEquals(photo, Base64.getDecoder().decode(front.substringAfter(",")))
        // No back photo was picked, so the key is left out.
        assertFalse(body.has("back"))
    }

    @Test
    fun idIsLockedUntilTier3() {
        open(tiers())
        compose.waitForText("Locked until tier 3 is verified")
        compose.onAllNodesWithText("Submit ID").assertCountEquals(0)
    }

    /**
     * Route set before the tab is opened so its first fetch gets this body; Tier 1 marks it
     * loaded.
     */
    private fun open(profile: String) {
        backend.on("GET /identity/tiers", profile)
        compose.waitForText("Identity")
        compose.onNodeWithText("Identity").performClick()
        compose.waitForText("Tier 1")
    }

    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    /**
     * Builds the tiers body from the tier 2, 3 and 4 fields each test varies.
     */
    private fun tiers(email: String = "", t2: Boolean = false, t3: Boolean = false, status: String = "none") =
        """{"ok":true,"uuid":"u1","fullname":"Alice","tier":1,"profile":{"tier_2":{"email":"$email","verified":$t2},""" +
            """"tier_3":{"verified":$t3},"tier_4":{"status":"$status"}}}"""
}

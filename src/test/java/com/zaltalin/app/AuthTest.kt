/*
 * Drives registration, sign-in and sign-out on the login screen against a Backend whose session
 * check answers signed in only for requests carrying the sid=abc cookie. Tests swap in routes for
 * the call under test, then read the recorded requests to check what the app sent. Restarts launch
 * a new activity, so what survives them lives outside its view models.
 */
package com.zaltalin.app

import android.webkit.CookieManager
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.test.core.app.ActivityScenario
import okhttp3.mockwebserver.MockResponse
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Registration, sign-in and sign-out on the login screen, against a backend whose session is the
 * "sid" cookie it sets on sign-in.
 */
@RunWith(RobolectricTestRunner::class)
class AuthTest {
    /**
     * Set in the constructor block so the route is in place before the activity's first session
     * check; a request counts as signed in when its Cookie header contains sid=abc.
     */
    @get:Rule(order = 0) val backend = Backend {
        routes["GET /auth/session"] = { r ->
            val signedIn = r.getHeader("Cookie").orEmpty().contains("sid=abc")
            MockResponse().setBody(if (signedIn) SIGNED_IN else """{"authenticated":false}""")
        }
    }
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()
    /**
     * The activity started by restart(), closed after the test because the compose rule only
     * closes the one it launched.
     */
    private var relaunched: ActivityScenario<MainActivity>? = null

    @After fun closeRelaunched() { relaunched?.close() }

    @Test
    fun registerSendsThreeSamplesUnderTheFirstUuid() {
        // While true, sample index 1 is refused with 409, so the first attempt fails midway.
        val failSecond = AtomicBoolean(true)
        // Only sample 0's answer carries a uuid, u-1; later ones carry an empty one, so the checks
        // below show the app keeps the first uuid.
        backend.routes["POST /identity/register"] = { r ->
            val i = r.json().getInt("sampleIndex")
            if (failSecond.get() && i == 1) MockResponse().setResponseCode(409).setBody("""{"error":"User ID taken"}""")
            else MockResponse().setBody("""{"ok":true,"uuid":"${if (i == 0) "u-1" else ""}"}""")
        }
        compose.waitForText("User ID")
        compose.onNodeWithText("Register").performClick()
        compose.onNodeWithTag("userId").performTextInput("bob")
        repeat(3) { draw(); compose.onNodeWithText("Save sample").performClick() }
        compose.onNodeWithText("Create account").performClick()
        compose.waitForText("User ID taken")
        // Sample 0 succeeded and sample 1 failed; no request for sample 2 means the app stopped at
        // the failure.
        assertEquals(2, backend.requests("POST /identity/register").size)

        failSecond.set(false)
        compose.onNodeWithText("Create account").performClick()
        compose.waitForText("Account created. Sign in with your pattern.")
        // Drops the two requests of the failed attempt; the retry starts again from sample 0 with
        // an empty uuid, not the u-1 of the failed attempt.
        val sent = backend.requests("POST /identity/register").drop(2).map { it.json() }
        assertEquals(listOf(0, 1, 2), sent.map { it.getInt("sampleIndex") })
        assertEquals(listOf("", "u-1", "u-1"), sent.map { it.optString("uuid") })
        assertEquals(listOf(1, 1, 1), sent.map { it.getJSONObject("drawing").getJSONArray("strokes").length() })
        assertEquals(setOf("bob"), sent.map { it.getString("userId") }.toSet())
        compose.onAllNodesWithText("Create account").assertCountEquals(0)
    }

    @Test
    fun signInSendsTheDrawingAndKeepsTheSessionCookie() {
        backend.on("POST /auth/session", """{"error":"Pattern does not match"}""", 401)
        compose.waitForText("User ID")
        compose.onNodeWithTag("userId").performTextInput("alice")
        draw()
        draw(Offset(30f, 120f), Offset(220f, 40f))
        signInButton().performClick()
        compose.waitForText("Pattern does not match")
        compose.onNodeWithText("Dismiss").performClick()
        compose.onAllNodesWithText("Pattern does not match").assertCountEquals(0)
        compose.onAllNodesWithText("Identity").assertCountEquals(0)

        // Success sets the sid cookie, so the session check that follows is answered signed in by
        // the route above.
        backend.routes["POST /auth/session"] = {
            MockResponse().addHeader("Set-Cookie", "sid=abc; Path=/").setBody("""{"ok":true,"uuidHash":"${"f".repeat(64)}"}""")
        }
        signInButton().performClick()
        compose.waitForText("Identity")
        val body = backend.requests("POST /auth/session").last().json()
        assertEquals("alice", body.getString("userId"))
        val strokes = body.getJSONObject("drawing").getJSONArray("strokes")
        assertEquals(2, strokes.length())
        val second = strokes.getJSONArray(1)
        val end = second.getJSONObject(second.length() - 1)
        assertEquals(listOf(220.0, 40.0), listOf(end.getDouble("x"), end.getDouble("y")))
        // The first stroke ends at x 150, so a start below 100 shows the second stroke begins near
        // its own start of 30.
        assertTrue(second.getJSONObject(0).getDouble("x") < 100.0)
        assertEquals("sid=abc", backend.requests("GET /auth/session").last().getHeader("Cookie"))
    }

    @Test
    fun signOutEndsTheSessionAcrossRestarts() {
        backend.on("DELETE /auth/session", """{"ok":true}""")
        compose.waitForText("User ID")
        // Seeding the cookie jar directly, then restarting, starts the app already signed in.
        CookieManager.getInstance().setCookie(backend.server.url("/").toString(), "sid=abc")
        restart()
        compose.waitForText("Identity")
        compose.onNodeWithText("Identity").performClick()
        compose.onNodeWithText("Sign out").performScrollTo().performClick()
        compose.waitForText("User ID")
        assertEquals(1, backend.requests("DELETE /auth/session").size)

        // Counted before the restart so the wait below is for the new activity's own session
        // check.
        val gets = backend.requests("GET /auth/session").size
        restart()
        compose.waitUntil(10_000) { backend.requests("GET /auth/session").size > gets }
        compose.waitForText("User ID")
        // The new start sends no cookie at all, so sign-out cleared it and not just the screen.
        assertEquals(null, backend.requests("GET /auth/session").last().getHeader("Cookie"))
    }

    private fun draw(from: Offset = Offset(20f, 20f), to: Offset = Offset(150f, 100f)) =
        compose.onNodeWithTag("drawPad").performTouchInput { swipe(from, to) }

    /** The submit button; the first "Sign in" is the mode chip. */
    private fun signInButton() = compose.onAllNodesWithText("Sign in")[1]

    /** A new start: the activity is finished, its view models with it, and launched again. */
    private fun restart() {
        (relaunched ?: compose.activityRule.scenario).close()
        relaunched = ActivityScenario.launch(MainActivity::class.java)
    }

    private companion object {
        const val SIGNED_IN = """{"authenticated":true,"user":{"uuid":"u1","id":"alice","fullname":"Alice","email":"","tier":1}}"""
    }
}

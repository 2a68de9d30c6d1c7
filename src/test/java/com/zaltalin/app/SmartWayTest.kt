/*
 * Drives the SmartWay chat tab of MainActivity under Robolectric against a fake backend whose
 * routes map a "METHOD path" key to a handler lambda. The list, send and delete handlers read and
 * change the three fields below, so each list reload reflects earlier sends and deletions. The
 * backend rule runs outside the activity rule, so the routes exist before the screen starts
 * loading. Each test opens the tab with openTab and types through send. It checks rendered replies
 * by reading the HTML the WebViews were last given, through Robolectric shadows.
 */
package com.zaltalin.app

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.unit.dp
import com.zaltalin.app.data.CacheStore
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.util.concurrent.CountDownLatch

/**
 * The SmartWay tab: sending in a new and an existing conversation, opening and deleting one, a reply
 * sized to its content, and late answers kept out of another conversation.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h900dp-xhdpi")
class SmartWayTest {
    /** The backend's conversation "c1": messages so far and the last reply; "c7" until deleted. */
    private var count = 0
    /**
     * Goes into the JSON unescaped, so it must never hold quotes or backslashes.
     */
    private var last = ""
    private var c7 = true

    /**
     * Order 0 makes this the outer rule, so its routes are set up before the order 1 activity rule
     * launches MainActivity.
     */
    @get:Rule(order = 0) val backend = Backend {
        signedIn()
        // Built anew on every request: c1 is listed only once a message has been posted (count >
        // 0), and c7 is dropped after the delete handler runs.
        routes["GET /smartway/conversations"] = {
            val list = listOfNotNull(
                if (count > 0) """{"id":"c1","title":"Sleep and memory","updated":2,"message_count":$count,"last_message":"$last"}""" else null,
                if (c7) """{"id":"c7","title":"Iron intake","updated":1,"message_count":2,"last_message":"Take it with vitamin C"}""" else null,
            )
            MockResponse().setBody("""{"conversations":[${list.joinToString(",")}]}""")
        }
        // A body with conversation_id counts as a follow-up. The body is cloned because reading
        // consumes it, and tests read the recorded request again later. Each post adds two
        // messages, the question and the reply, so two sends give count 4.
        routes["POST /smartway/message"] = { req ->
            val followUp = JSONObject(req.body.clone().readUtf8()).has("conversation_id")
            last = if (followUp) "Naps *help* too." else "Sleep **helps** memory."
            count += 2
            MockResponse().setBody("""{"response":"$last","conversation_id":"c1","title":"Sleep and memory",
                "citations":[{"num":1,"title":"Sleep study","pmid":"12345","year":"2020","authors":"Lee J"}]}""")
        }
        // The underscores are markdown that the test expects to appear as <em> in the rendered
        // reply.
        on("GET /smartway/conversations/c7", """{"title":"Iron intake","messages":[{"role":"user","content":"How to absorb iron?"},
            {"role":"assistant","content":"Take it with _vitamin C_.","citations":[{"num":2,"title":"Iron uptake","pmid":"678","year":"1981","authors":"Hall L"}]}]}""")
        // Clearing c7 is what keeps the row out of the next list response.
        routes["DELETE /smartway/conversations/c7"] = { c7 = false; MockResponse().setBody("""{"success":true}""") }
    }
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Unlike an assertion, this returns false when no node matches, so it can be polled inside
     * waitUntil.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /**
     * Waiting for "Iron intake" ensures the conversation list has loaded, not just the tab label.
     */
    private fun openTab() {
        compose.waitForText("SmartWay")
        compose.onNodeWithText("SmartWay").performClick()
        compose.waitForText("Iron intake")
    }

    private fun send(text: String) {
        // Clears any leftover text so the new input does not append to it.
        compose.onNodeWithTag("chatInput").performTextClearance()
        compose.onNodeWithTag("chatInput").performTextInput(text)
        compose.onNodeWithText("Send").performClick()
    }

    @Test
    fun newChatSendsRendersTheReplyAndContinuesInTheCreatedConversation() {
        openTab()
        compose.onNodeWithText("New chat").performClick()
        // "Back" only shows once a conversation screen is open.
        compose.waitForText("Back")
        send("Does sleep help?")
        compose.waitForText("[1] Sleep study — Lee J (2020) PMID 12345")
        compose.onNodeWithText("Does sleep help?").assertExists()
        // The **bold** markdown must reach the WebView as <b>, and the page must use line-height
        // 1.5 rather than 1.65.
        val html = compose.waitForHtml(compose.activity, "<p>Sleep <b>helps</b> memory.</p>")
        assertTrue("line-height: 1.5;" in html && "line-height: 1.65" !in html)
        compose.waitForText("Sleep and memory")

        // A whitespace-only send must post nothing: the assertion below expects exactly two
        // bodies.
        send("   ")
        send("And naps?")
        compose.waitForHtml(compose.activity, "<p>Naps <em>help</em> too.</p>")
        val posted = backend.requests("POST /smartway/message").map { JSONObject(it.body.clone().readUtf8()) }
        assertEquals(listOf("Does sleep help?", "And naps?"), posted.map { it.getString("message") })
        // optString gives "" when the key is missing, mapped here to null: the first send has no
        // id, and the follow-up reuses c1 from the first reply.
        assertEquals(listOf(null, "c1"), posted.map { it.optString("conversation_id").ifEmpty { null } })

        compose.onNodeWithText("Back").performClick()
        // Two posts raised count to 4. The row shows the last reply's raw markdown, not its
        // rendered form.
        compose.waitForText("4 messages")
        compose.onNodeWithText("Naps *help* too.").assertExists()
    }

    @Test
    fun conversationOpensWithItsMessagesAndDeleteRemovesIt() {
        openTab()
        compose.onNodeWithText("Take it with vitamin C").assertExists()
        // message_count 2 from the list response.
        compose.onNodeWithText("2 messages").assertExists()

        compose.onNodeWithText("Iron intake").performClick()
        compose.waitForText("How to absorb iron?")
        compose.waitForHtml(compose.activity, "<p>Take it with <em>vitamin C</em>.</p>")
        val citation = compose.onNodeWithText("[2] Iron uptake — Hall L (1981) PMID 678")
        // The reply's view starts 160px (80dp here) high; once loaded, its script's measure of
        // 300 CSS pixels (dp) grows it to 308dp, which moves the citation below it down by 228dp.
        val web = webViews(compose.activity.window.decorView).single()
        // The height measurement relies on JavaScript, so it must be enabled.
        assertTrue(web.settings.javaScriptEnabled)
        val top = citation.getBoundsInRoot().top
        compose.runOnUiThread {
            // Robolectric never finishes loading the page, so the test fires onPageFinished itself
            // and answers the evaluateJavascript callback.
            web.webViewClient.onPageFinished(web, null)
            shadowOf(web).lastEvaluatedJavascriptCallback.onReceiveValue("300")
        }
        compose.waitForIdle()
        assertEquals(top + 228.dp, citation.getBoundsInRoot().top)

        compose.onNodeWithText("Back").performClick()
        compose.waitForText("2 messages")
        compose.onNodeWithContentDescription("Delete").performClick()
        // Polled because the row only leaves after the delete and the list reload finish.
        compose.waitUntil(10_000) { !shown("Iron intake") }
        assertEquals(1, backend.requests("DELETE /smartway/conversations/c7").size)
    }

    @Test
    fun answersForAConversationLeftBehindStayOutOfTheOneOpenedNext() {
        // Puts c1 into the list from the start, with two messages.
        count = 2
        last = "Sleep helps memory."
        backend.on("GET /smartway/conversations/c1", """{"title":"Sleep and memory","messages":[{"role":"user","content":"Does sleep help?"}]}""")
        val gate = CountDownLatch(1)
        val iron = backend.routes.getValue("GET /smartway/conversations/c7")
        // Wraps the original handler so the server thread blocks until the gate opens.
        backend.routes["GET /smartway/conversations/c7"] = { gate.await(); iron(it) }
        // The reply is tagged c7, the conversation the user has already left by then.
        backend.routes["POST /smartway/message"] = {
            gate.await()
            MockResponse().setBody("""{"response":"Yes, still here.","conversation_id":"c7","title":"Iron intake","citations":[]}""")
        }
        openTab()
        // c7's messages and the reply to a message sent in it both arrive after c1 is open.
        compose.onNodeWithText("Iron intake").performClick()
        compose.waitForText("Back")
        send("Still there?")
        compose.onNodeWithText("Back").performClick()
        compose.waitForText("Sleep and memory")
        compose.onNodeWithText("Sleep and memory").performClick()
        compose.waitForText("Does sleep help?")
        // Releases both blocked responses at once, while c1 is on screen.
        gate.countDown()
        // The reply reloads the list once handled; c7's messages are handled right after they are cached.
        compose.waitUntil(10_000) { compose.waitForIdle(); backend.requests("GET /smartway/conversations").size == 2 }
        compose.waitUntil(10_000) { runBlocking { CacheStore.get(compose.activity, "sw:conv:c7") } != null }
        // Gives the handling that follows caching time to run before the checks.
        Thread.sleep(300)
        compose.waitForIdle()

        compose.onNodeWithText("Sleep and memory").assertExists()
        compose.onNodeWithText("Does sleep help?").assertExists()
        // Nothing from c7, neither its title, its messages nor the late reply, may appear in the
        // open c1.
        compose.onNodeWithText("Iron intake").assertDoesNotExist()
        compose.onNodeWithText("How to absorb iron?").assertDoesNotExist()
        assertTrue(loadedHtml(compose.activity.window.decorView).none { "still here" in it })
        // A pending send from c7 must not leave c1's Send button disabled.
        compose.onNodeWithText("Send").assertIsEnabled()
    }
}

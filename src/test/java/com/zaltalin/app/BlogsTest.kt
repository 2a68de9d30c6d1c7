/*
 * Exercises the Blogs tab against a Backend with two categories, two listed articles, one
 * searchable article and one full article body. The list route filters by the category query and
 * the search route answers only "sleep", so each test can tell from both the screen and the
 * recorded requests which call the app made. The last test shuts the server down and relaunches to
 * show that what was loaded once comes back from the local cache.
 */
package com.zaltalin.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The Blogs tab: list, category filter, search, an article, and the offline cache behind them. */
@RunWith(RobolectricTestRunner::class)
class BlogsTest {
    @get:Rule(order = 0) val backend = Backend {
        signedIn()
        on("GET /blogs/categories", """{"categories":[{"name":"Cardio"},{"name":"Neuro"}]}""")
        // An article matches when the quoted category name appears anywhere in its JSON, so Neuro
        // selects only BRAIN; with no category query both are listed.
        routes["GET /blogs"] = { req ->
            val cat = req.requestUrl!!.queryParameter("category")
            val list = listOf(HEART, BRAIN).filter { cat == null || "\"$cat\"" in it }
            MockResponse().setBody("""{"articles":[${list.joinToString(",")}]}""")
        }
        routes["GET /blogs/search"] = { req ->
            MockResponse().setBody(if (req.requestUrl!!.queryParameter("q") == "sleep") """{"results":[$SLEEP]}""" else """{"results":[]}""")
        }
        // HEART with its closing brace dropped and content_html appended, giving the detail body
        // for a1.
        on("GET /blogs/a1", HEART.dropLast(1) + ""","content_html":"<p>The heart pumps blood.</p>"}""")
    }
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Checks once without waiting, for use inside waitUntil conditions.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun categoryChipNarrowsTheListAndASecondTapClearsIt() {
        compose.waitForText("Heart basics")
        compose.onNodeWithText("Brain basics").assertExists()
        // Meta line built from author, read_time and views.
        compose.onNodeWithText("Ann · 4 min read · 12 views").assertExists()

        compose.onNodeWithText("Neuro").performClick()
        compose.waitUntil(10_000) { shown("Brain basics") && !shown("Heart basics") }
        assertEquals("Neuro", backend.requests("GET /blogs").last().requestUrl!!.queryParameter("category"))

        // Tapping the selected chip again refetches with no category parameter.
        compose.onNodeWithText("Neuro").performClick()
        compose.waitUntil(10_000) { shown("Brain basics") && shown("Heart basics") }
        assertNull(backend.requests("GET /blogs").last().requestUrl!!.queryParameter("category"))
    }

    @Test
    fun searchShowsResultsClearRestoresListAndBlankSearchSendsNothing() {
        compose.waitForText("Heart basics")
        compose.onNodeWithTag("blogSearch").performTextInput("sleep")
        compose.onNodeWithTag("blogSearch").performImeAction()
        compose.waitUntil(10_000) { shown("Sleep study") && !shown("Heart basics") }
        assertEquals("sleep", backend.requests("GET /blogs/search").single().requestUrl!!.queryParameter("q"))

        compose.onNodeWithContentDescription("Clear search").performClick()
        compose.waitUntil(10_000) { shown("Heart basics") && !shown("Sleep study") }

        // Counted first so the wait is for the refetch caused by the blank search.
        val lists = backend.requests("GET /blogs").size
        compose.onNodeWithTag("blogSearch").performTextInput("   ")
        compose.onNodeWithTag("blogSearch").performImeAction()
        compose.waitUntil(10_000) { backend.requests("GET /blogs").size > lists }
        compose.waitForIdle()
        // Still the one search from before: a blank query reloads the list instead of searching.
        assertEquals(1, backend.requests("GET /blogs/search").size)
        assertTrue(shown("Heart basics") && shown("Brain basics"))
    }

    @Test
    fun articleOpensWithItsHtmlAndBackReturnsToTheList() {
        compose.waitForText("Heart basics")
        compose.onNodeWithText("Heart basics").performClick()
        compose.waitForText("Ann · 4 min read")
        val html = compose.waitForHtml(compose.activity, "<p>The heart pumps blood.</p>")
        // The loaded HTML carries the app's styling as well as the article body.
        assertTrue(html.contains("line-height: 1.65"))
        assertFalse(shown("Brain basics"))

        compose.onNodeWithText("Back").performClick()
        compose.waitForText("Brain basics")
        assertFalse(shown("Back"))
    }

    @Test
    fun listAndArticleSeenOnceShowFromTheCacheWhenOffline() {
        compose.waitForText("Heart basics")
        compose.onNodeWithText("Heart basics").performClick()
        compose.waitForHtml(compose.activity, "The heart pumps")

        // Offline: the server is gone, and a fresh activity starts with new view models.
        backend.server.shutdown()
        // Closing the rule's activity drops its view models, so nothing is served from memory.
        compose.activityRule.scenario.close()
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            lateinit var fresh: MainActivity
            // waitForHtml below needs the new activity, since compose.activity is the closed one.
            scenario.onActivity { fresh = it }
            // Both articles and a category chip come back with no server.
            compose.waitUntil(10_000) { shown("Heart basics") && shown("Brain basics") && shown("Neuro") }
            compose.onNodeWithText("Heart basics").performClick()
            compose.waitForHtml(fresh, "<p>The heart pumps blood.</p>")
        }
    }

    private companion object {
        /**
         * Minimal article JSON; views appears in the meta line and the category in the categories
         * array the list route filters on.
         */
        fun article(id: String, title: String, cat: String, views: Int) =
            """{"id":"$id","title":"$title","excerpt":"About $title","author":"Ann","image":"","created":1,"read_time":4,"views":$views,"categories":["$cat"],"tags":[]}"""
        val HEART = article("a1", "Heart basics", "Cardio", 12)
        val BRAIN = article("a2", "Brain basics", "Neuro", 30)
        val SLEEP = article("a3", "Sleep study", "Neuro", 5)
    }
}

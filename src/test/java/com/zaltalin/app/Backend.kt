package com.zaltalin.app

import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import com.zaltalin.app.core.SessionManager
import com.zaltalin.app.data.AppDatabase
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.rules.ExternalResource
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The backend for a test: a MockWebServer answering "METHOD /path" routes (query left out), with
 * the app's API base setting pointed at it. Unknown routes get 404 with an error body. [setup] runs
 * in [before], after the default routes, so the routes it sets are in place when the activity starts.
 */
class Backend(private val setup: Backend.() -> Unit = {}) : ExternalResource() {
    val server = MockWebServer()
    val routes = ConcurrentHashMap<String, (RecordedRequest) -> MockResponse>()
    val received = CopyOnWriteArrayList<RecordedRequest>()

    fun on(route: String, body: String, status: Int = 200) {
        routes[route] = { MockResponse().setResponseCode(status).setBody(body) }
    }

    /** The requests that reached [route], in order. */
    fun requests(route: String) = received.filter { "${it.method} ${it.requestUrl!!.encodedPath}" == route }

    fun signedIn() = on("GET /auth/session",
        """{"authenticated":true,"user":{"uuid":"u1","id":"alice","fullname":"Alice","email":"","tier":1}}""")

    override fun before() {
        // AppDatabase and SessionManager keep what they made first for the whole JVM, while
        // Robolectric gives each test a new app: without this every test would use the first
        // test's database file and cookie jar.
        AppDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }.let { f ->
            (f.get(null) as AppDatabase?)?.close()
            f.set(null, null)
        }
        SessionManager::class.java.getDeclaredField("api").run { isAccessible = true; set(null, null) }
        on("GET /auth/session", """{"authenticated":false}""")
        setup()
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                received += request
                val route = "${request.method} ${request.requestUrl!!.encodedPath}"
                return routes[route]?.invoke(request) ?: MockResponse().setResponseCode(404).setBody("""{"error":"Not found"}""")
            }
        }
        server.start()
        System.setProperty("zaltalin.api.base", server.url("/").toString().trimEnd('/'))
    }

    override fun after() {
        System.clearProperty("zaltalin.api.base")
        server.shutdown()
    }
}

/** Waits until [text] shows, the backend's answers coming in on other threads. */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) =
    waitUntil(10_000) { onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty() }

package com.zaltalin.app.data

import android.webkit.CookieManager
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject
import java.util.concurrent.TimeUnit

/**
 * Thin OkHttp wrapper for the backend API, sharing cookies with the WebView.
 * Returns the raw Response without checking its status.
 */
class ApiClient {
    /**
     * Cookies go through the WebView's CookieManager, so a session set by pages loaded in the
     * WebView is sent on these calls, and cookies set here are visible to the WebView.
     */
    private val client = OkHttpClient.Builder()
        .cookieJar(WebViewCookieJar(CookieManager.getInstance()))
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .build()

    /** The base URL: the JVM system property zaltalin.api.base when set, else [Config.API_BASE]. */
    private val base: String get() = System.getProperty("zaltalin.api.base") ?: Config.API_BASE

    fun get(path: String): Response {
        // The path is appended as-is, so it must begin with a slash and be already URL-encoded.
        val req = Request.Builder().url("$base$path").get().build()
        // Blocking call: it must not run on the main thread, and the caller must close the
        // returned Response.
        return client.newCall(req).execute()
    }

    fun postJson(path: String, body: JSONObject): Response {
        val req = Request.Builder()
            .url("$base$path")
            .post(body.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
            .build()
        return client.newCall(req).execute()
    }

    fun delete(path: String): Response {
        val req = Request.Builder().url("$base$path").delete().build()
        return client.newCall(req).execute()
    }

}

/** Parse the response body JSON, or null if it is blank or isn't valid JSON. */
fun Response.jsonOrNull(): JSONObject? = try {
    // The body can be read only once, so calling this twice on one Response fails and yields null.
    body?.string()?.takeIf { it.isNotBlank() }?.let { JSONObject(it) }
} catch (e: Exception) {
    null
}

/**
 * The server's "error" field wins; a blank or absent one falls back to the HTTP code, e.g.
 * "Request failed (HTTP 500)".
 */
fun Response.errorMessage(json: JSONObject?): String =
    json?.optString("error")?.takeIf { it.isNotBlank() } ?: "Request failed (HTTP $code)"

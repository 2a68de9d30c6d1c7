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

    fun get(path: String): Response {
        // The path is appended as-is, so it must begin with a slash and be already URL-encoded.
        val req = Request.Builder().url("${Config.API_BASE}$path").get().build()
        // Blocking call: it must not run on the main thread, and the caller must close the
        // returned Response.
        return client.newCall(req).execute()
    }

    fun postJson(path: String, body: JSONObject): Response {
        val req = Request.Builder()
            .url("${Config.API_BASE}$path")
            .post(body.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
            .build()
        return client.newCall(req).execute()
    }

    fun delete(path: String): Response {
        val req = Request.Builder().url("${Config.API_BASE}$path").delete().build()
        return client.newCall(req).execute()
    }

}

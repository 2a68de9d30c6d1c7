@file:JvmName("ApiClientKt")

package com.zaltalin.app.data

import okhttp3.Response
import org.json.JSONObject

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

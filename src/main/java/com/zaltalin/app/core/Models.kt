package com.zaltalin.app.core

import org.json.JSONArray
import org.json.JSONObject

// Non-empty strings of the array under [key]; empty when the key is missing.
internal fun JSONObject.stringList(key: String): List<String> {
    val arr = optJSONArray(key) ?: return emptyList()
    // Missing or non-string entries read as empty and are dropped, so indices in the result may
    // not match the array.
    return buildList { for (i in 0 until arr.length()) { arr.optString(i).takeIf { it.isNotEmpty() }?.let(::add) } }
}

fun JSONArray.messageList(): List<ChatMessage> =
    buildList { for (i in 0 until length()) optJSONObject(i)?.let { add(ChatMessage.fromJson(it)) } }

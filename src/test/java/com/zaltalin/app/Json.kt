package com.zaltalin.app

import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject

/** The request's JSON body, read from a copy so it can be read again. */
fun RecordedRequest.json() = JSONObject(body.clone().readUtf8())

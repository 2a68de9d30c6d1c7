package com.zaltalin.app.ui

import java.net.URLEncoder

/** URL-encodes [value] as UTF-8, using %20 for spaces. */
private fun UriEncode(value: String): String = URLEncoder.encode(value, "UTF-8").replace("+", "%20")

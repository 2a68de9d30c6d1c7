package com.zaltalin.app.data

import android.webkit.CookieManager
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

/** An OkHttp cookie jar kept in the WebView's [CookieManager], so both share one session. */
class WebViewCookieJar(private val cookies: CookieManager) : CookieJar {
    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        cookies.forEach { this.cookies.setCookie(url.toString(), it.toString()) }
    }

    override fun loadForRequest(url: HttpUrl): List<Cookie> =
        cookies.getCookie(url.toString())?.split(";")?.mapNotNull { Cookie.parse(url, it.trim()) } ?: emptyList()
}

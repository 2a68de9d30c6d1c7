/*
 * Turns Markdown or ready HTML into styled pages shown in an Android WebView inside Compose.
 * markdownToHtml escapes the text, converts block structure line by line and passes each line's
 * text to inline for bold, code, links and italics; it returns an HTML fragment without html or
 * body tags. Both composables wrap their input with wrapHtml and one of two fixed stylesheets,
 * then load it against the same base URL. HtmlView reloads on every update, while SelfSizingHtml
 * reloads only when the wrapped document changes and resizes its box to the height the page
 * reports after loading.
 */
package com.zaltalin.app.ui.components

import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView

// ============================================================
// HtmlView — renders rich HTML content in a WebView with a fixed stylesheet
// and a device-width viewport. The caller's modifier sizes it (full width by
// default).
// ============================================================

private val ARTICLE_CSS = """
    <style>
      html { -webkit-text-size-adjust: 100%; }
      body {
        font-family: -apple-system, 'Segoe UI', Roboto, 'Noto Sans', sans-serif;
        font-size: 16px;
        line-height: 1.65;
        color: #1A1A2E;
        margin: 0;
        padding: 0;
      }
      h1 { font-size: 22px; line-height: 1.3; }
      h2 { font-size: 19px; line-height: 1.35; margin-top: 1.2em; }
      h3 { font-size: 17px; line-height: 1.4; }
      img { max-width: 100%; height: auto; border-radius: 8px; }
      a { color: #1877F2; word-break: break-word; }
      pre, code {
        font-family: 'Courier New', monospace;
        background: #F1EFEA;
        border-radius: 6px;
      }
      pre { padding: 12px; overflow-x: auto; }
      code { padding: 2px 5px; }
      blockquote {
        margin: 0;
        padding: 4px 16px;
        border-left: 4px solid #2D6A4F;
        color: #444;
        background: #F4F7F5;
        border-radius: 4px;
      }
      table { border-collapse: collapse; width: 100%; }
      th, td { border: 1px solid #ddd; padding: 6px 10px; text-align: left; }
    </style>
"""

/**
 * Tighter than ARTICLE_CSS, with smaller type, list spacing and no bottom margin on the last
 * paragraph; SelfSizingHtml uses it, so these margins count toward the measured height.
 */
private val CHAT_CSS = """
    <style>
      html { -webkit-text-size-adjust: 100%; }
      body {
        font-family: -apple-system, 'Segoe UI', Roboto, 'Noto Sans', sans-serif;
        font-size: 15px;
        line-height: 1.5;
        color: #1A1A2E;
        margin: 0;
        padding: 0;
      }
      p { margin: 0 0 8px; }
      p:last-child { margin-bottom: 0; }
      h1, h2, h3 { margin: 8px 0 4px; line-height: 1.3; }
      h1 { font-size: 17px; } h2 { font-size: 16px; } h3 { font-size: 15px; }
      ul, ol { margin: 0 0 8px; padding-left: 20px; }
      li { margin-bottom: 2px; }
      pre, code { font-family: 'Courier New', monospace; background: #F1EFEA; border-radius: 6px; }
      pre { padding: 10px; overflow-x: auto; }
      code { padding: 2px 5px; }
      a { color: #1877F2; word-break: break-word; }
      strong { color: #1A1A2E; }
    </style>
"""

/**
 * Loads the document in factory and again in every update, so each recomposition reloads the page
 * even when html is unchanged; the height comes only from modifier.
 */
@Composable
fun HtmlView(
    html: String,
    modifier: Modifier = Modifier.fillMaxWidth(),
) {
    // Rebuilt on every recomposition; both lambdas below capture this value.
    val styled = wrapHtml(html, ARTICLE_CSS)
    AndroidView(
        modifier = modifier,
        factory = { ctx ->
            WebView(ctx).apply {
                isVerticalScrollBarEnabled = false
                settings.apply {
                    // Scripts in the rendered HTML are never run.
                    javaScriptEnabled = false
                    // Wide viewport plus overview mode let the viewport meta tag from wrapHtml set
                    // the layout width, and textZoom 100 keeps the CSS pixel sizes at their
                    // written scale.
                    loadWithOverviewMode = true
                    useWideViewPort = true
                    textZoom = 100
                }
                // Transparent so the container's own background shows through.
                setBackgroundColor(android.graphics.Color.TRANSPARENT)
                // A plain WebViewClient makes link taps load inside this WebView rather than being
                // handed to another app.
                webViewClient = WebViewClient()
                // The base URL gives relative links and image paths in the HTML an origin to
                // resolve against.
                loadDataWithBaseURL(
                    "https://www.zaltalin.com/",
                    styled,
                    "text/html",
                    "UTF-8",
                    null,
                )
            }
        },
        update = { webView ->
            webView.loadDataWithBaseURL(
                "https://www.zaltalin.com/",
                styled,
                "text/html",
                "UTF-8",
                null,
            )
        },
    )
}

/**
 * The caller's HTML goes into the body as is, with no escaping. Example: wrapHtml("<p>Hi</p>",
 * CHAT_CSS) gives a full document whose body is exactly <p>Hi</p>.
 */
private fun wrapHtml(html: String, css: String): String =
    "<html><head><meta name='viewport' content='width=device-width, initial-scale=1.0'>$css</head><body>$html</body></html>"

/**
 * Self-sizing variant: renders the WebView at a fixed starting height, then
 * grows it to fit the loaded document, measured via evaluateJavascript once
 * the page has finished loading.
 */
@Composable
fun SelfSizingHtml(
    html: String,
    modifier: Modifier = Modifier.fillMaxWidth(),
) {
    val density = LocalDensity.current
    // Height in device pixels, starting at 160 until the first measurement; it is not keyed on
    // html, so new content keeps the old height until it is measured again.
    var heightPx by remember { mutableIntStateOf(160) }
    // Holds the last wrapped document handed to the WebView so update can skip reloading unchanged
    // content, which would restart loading and measurement on every recomposition.
    var lastLoaded by remember { mutableStateOf("") }
    val styled = wrapHtml(html, CHAT_CSS)
    // The Box carries the height, not the WebView, so every change to heightPx recomposes and
    // resizes the box while the WebView only fills its width.
    Box(modifier = modifier.height(with(density) { heightPx.toDp() }), contentAlignment = Alignment.TopStart) {
        AndroidView(
            modifier = Modifier.fillMaxWidth(),
            factory = { ctx ->
                WebView(ctx).apply {
                    isVerticalScrollBarEnabled = false
                    // On, unlike HtmlView: the height is measured by evaluateJavascript below,
                    // which runs no script while JavaScript is off.
                    settings.javaScriptEnabled = true
                    settings.useWideViewPort = true
                    settings.textZoom = 100
                    setBackgroundColor(android.graphics.Color.TRANSPARENT)
                    webViewClient = object : WebViewClient() {
                        override fun onPageFinished(view: WebView?, url: String?) {
                            // Runs after each finished load, so the height follows the latest
                            // content, and the script never reports less than 40. Example: a body
                            // 200 CSS px tall gives 208 dp, which at density 2.0 stores 416 in
                            // heightPx.
                            view?.evaluateJavascript(
                                "(function(){ return Math.max(document.body.scrollHeight, 40); })()"
                            ) { result ->
                                val px = result.replace("\"", "").trim().toIntOrNull()
                                // The script result comes back as JSON text, so any quotes are
                                // stripped before parsing. Anything that is not a positive integer
                                // leaves the height unchanged. The stored value adds 8px of slack
                                // below the measured content; CSS pixels at this viewport are dp,
                                // so they are converted to device pixels.
                                if (px != null && px > 0 && px != heightPx) heightPx = with(density) { (px + 8).dp.roundToPx() }
                            }
                        }
                    }
                }
            },
            update = { webView ->
                if (lastLoaded != styled) {
                    // Recorded before the load call, so any later update with the same document
                    // skips loading.
                    lastLoaded = styled
                    webView.loadDataWithBaseURL(
                        "https://www.zaltalin.com/", styled, "text/html", "UTF-8", null
                    )
                }
            },
            onRelease = { it.webViewClient = WebViewClient() }
        )
    }
}

// ============================================================
// markdownToHtml — minimal Markdown → HTML converter. Handles headers, bold,
// italics, inline code, code blocks, links, and lists.
// ============================================================

fun markdownToHtml(markdown: String): String {
    // Escape HTML first
    val escaped = markdown.map { ch ->
        when (ch) {
            '<' -> "&lt;"
            '>' -> "&gt;"
            '&' -> "&amp;"
            else -> ch.toString()
        }
    }.joinToString("")

    // Escaping is done per character before parsing, so tags typed in the Markdown show as literal
    // text. Example: "a < b" becomes "a &lt; b".
    val lines = escaped.split("\n")
    val out = StringBuilder()
    // Holds "ul" or "ol" for the open list, or null when no list is open; closeList writes the
    // matching end tag.
    var inList: String? = null
    // True between an opening and a closing fence; lines inside it go to codeBuf and skip every
    // other rule.
    var inCode = false
    val codeBuf = StringBuilder()

    fun closeList() {
        if (inList != null) {
            out.append("</$inList>")
            inList = null
        }
    }

    for (raw in lines) {
        // Only trailing whitespace is removed here, so code lines keep their indentation.
        val line = raw.trimEnd()
        // Any line starting with three backticks toggles a fence, and anything after them on that
        // line, such as a language name, is dropped.
        if (line.startsWith("```")) {
            if (inCode) {
                // trim acts on the whole buffer, so it removes blank lines at both ends and the
                // first line's indentation.
                out.append("<pre>").append(codeBuf.toString().trim()).append("</pre>")
                codeBuf.setLength(0)
                inCode = false
            } else {
                closeList()
                inCode = true
            }
            continue
        }
        if (inCode) {
            codeBuf.append(line).append("\n")
            continue
        }
        val trimmed = line.trimStart()
        // A blank line ends any open list, so two lists separated by one become two elements.
        if (trimmed.isEmpty()) {
            closeList()
            continue
        }
        // Headers
        val hMatch = Regex("^(#{1,4})\\s+(.*)$").matchEntire(trimmed)
        // One to four # characters followed by whitespace give h1 to h4, and five or more fall
        // through to a paragraph. Example: "## Setup" gives <h2>Setup</h2>.
        if (hMatch != null) {
            closeList()
            val level = hMatch.groupValues[1].length
            out.append("<h$level>").append(inline(hMatch.groupValues[2])).append("</h$level>")
            continue
        }
        // Bullet list
        val bMatch = Regex("^[-*]\\s+(.*)$").matchEntire(trimmed)
        if (bMatch != null) {
            // Consecutive bullets share one ul, and a bullet right after a numbered item closes
            // the ol first.
            if (inList != "ul") { closeList(); out.append("<ul>"); inList = "ul" }
            out.append("<li>").append(inline(bMatch.groupValues[1])).append("</li>")
            continue
        }
        // Numbered list
        val nMatch = Regex("^\\d+\\.\\s+(.*)$").matchEntire(trimmed)
        // The source numbers are dropped, and the ol numbers its items from 1.
        if (nMatch != null) {
            if (inList != "ol") { closeList(); out.append("<ol>"); inList = "ol" }
            out.append("<li>").append(inline(nMatch.groupValues[1])).append("</li>")
            continue
        }
        closeList()
        // Each other non-blank line becomes its own paragraph, because consecutive lines are never
        // joined.
        out.append("<p>").append(inline(trimmed)).append("</p>")
    }
    closeList()
    // A fence left open at the end still emits its collected lines.
    if (inCode) out.append("<pre>").append(codeBuf.toString().trim()).append("</pre>")
    return out.toString()
}

/**
 * Order matters: bold runs first, so its ** pairs are gone before the single-* italic rule. Code
 * spans are wrapped before links and italics, but their contents are still rewritten by those
 * later rules.
 */
private fun inline(text: String): String {
    var s = text
    // Bold **x**
    s = s.replace("**", "\u0000")
    // Each ** became a NUL marker so a single-character scan can pair them; markers alternate open
    // and close tags, so an odd count ends with an open <b>.
    val buf = StringBuilder()
    var inBold = false
    for (ch in s) {
        if (ch == '\u0000') {
            buf.append(if (inBold) "</b>" else "<b>")
            inBold = !inBold
        } else buf.append(ch)
    }
    s = buf.toString()
    // inline code `x`
    s = Regex("`([^`]+)`").replace(s) { m -> "<code>${m.groupValues[1]}</code>" }
    // links [text](url)
    s = Regex("\\[([^\\]]+)]\\(([^)]+)\\)").replace(s) { m ->
        "<a href='${m.groupValues[2]}'>${m.groupValues[1]}</a>"
    }
    // italic *x* or _x_
    s = Regex("\\*([^*]+)\\*").replace(s) { m -> "<em>${m.groupValues[1]}</em>" }
    // Because _ is a word character, \b only matches where the character before the opening _ and
    // after the closing _ is not a word character. So "_note_" becomes <em>note</em>, while
    // snake_case_name stays unchanged.
    s = Regex("\\b_([^_]+)_\\b").replace(s) { m -> "<em>${m.groupValues[1]}</em>" }
    return s
}

/*
 * Shows one WebView that opens on HOME and routes each navigation the page asks for through
 * safeUrl. When safeUrl rewrites a search URL, the WebView cancels the load and loads the
 * rewritten URL. safeUrl is plain Uri logic in the companion, so it can be called without the
 * activity.
 */
package com.velrera.child.ui

import android.annotation.SuppressLint
import android.app.Activity
import android.net.Uri
import android.os.Bundle
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

/** A WebView on a search engine with its safe-search setting forced on; every page stays inside it. */
class SafeBrowserActivity : Activity() {
    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val web = WebView(this)
        web.settings.javaScriptEnabled = true
        web.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val safe = safeUrl(request.url)
                // Returning false lets the WebView load an unchanged URL itself. A rewritten URL
                // already carries safe=active, so its own check returns it unchanged and no loop
                // follows.
                if (safe == request.url) return false
                view.loadUrl(safe.toString())
                return true
            }
        }
        setContentView(web)
        web.loadUrl(HOME)
    }

    companion object {
        const val HOME = "https://www.google.com/?safe=active"

        /** A search of the engine gets safe=active in place of any other safe value. */
        fun safeUrl(url: Uri): Uri {
            // Only search paths on the engine's host are rewritten. For example,
            // /search?q=cats&safe=off becomes /search?q=cats&safe=active, and a parameter given
            // several times keeps all its values.
            if (url.host?.endsWith("google.com") != true || url.path != "/search" ||
                url.getQueryParameter("safe") == "active") return url
            val safe = url.buildUpon().clearQuery()
            url.queryParameterNames.filter { it != "safe" }.forEach { name ->
                url.getQueryParameters(name).forEach { safe.appendQueryParameter(name, it) }
            }
            return safe.appendQueryParameter("safe", "active").build()
        }
    }
}

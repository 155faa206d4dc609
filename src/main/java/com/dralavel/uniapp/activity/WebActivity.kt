/*
 * Shows a single WebView that loads the URL from EXTRA_URL. LinkSpan lets clickable text open a
 * URL in this activity.
 */
package com.dralavel.uniapp.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.style.ClickableSpan
import android.view.View
import android.webkit.WebView
import app.util.startActivitySafely
import com.dralavel.base.BaseActivity

/**
 * Shows the page at the intent's URL.
 */
class WebActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val webView = WebView(this)
        setContentView(webView)
        // A missing URL loads "about:blank".
        webView.loadUrl(intent.getStringExtra(EXTRA_URL) ?: "about:blank")
    }

    /**
     * A link in a text that opens its URL in WebActivity.
     */
    class LinkSpan(private val ctx: Context, val url: String) : ClickableSpan() {
        override fun onClick(widget: View) {
            // Routing through startActivitySafely means a non-Activity context still works and
            // launch failures are only logged.
            ctx.startActivitySafely(Intent(ctx, WebActivity::class.java).putExtra(EXTRA_URL, url))
        }
    }

    companion object {
        const val EXTRA_URL = "EXTRA_URL"
    }
}

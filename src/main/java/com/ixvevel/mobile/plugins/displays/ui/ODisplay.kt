/*
 * A Presentation whose whole content is one WebView with JavaScript and DOM storage turned on;
 * openUrl loads pages into it.
 */
package com.ixvevel.mobile.plugins.displays.ui

import android.annotation.SuppressLint
import android.app.Presentation
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.view.Display
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * A page of the web client shown on another display.
 */
class ODisplay(context: Context, display: Display) : Presentation(context, display) {
    private lateinit var webView: WebView

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Built from the Presentation's context, which belongs to the target display, so the page
        // renders with that display's metrics.
        webView = WebView(getContext())
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        // A plain WebViewClient keeps link navigation inside this WebView instead of passing it to
        // another app.
        webView.webViewClient = WebViewClient()
        setContentView(webView)
    }

    /**
     * Call after show(), which creates the WebView.
     */
    fun openUrl(uri: Uri) {
        // Before onCreate the lateinit field is unset, and this call throws
        // UninitializedPropertyAccessException.
        webView.loadUrl(uri.toString())
    }
}

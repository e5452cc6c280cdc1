/*
 * Lets page JavaScript print the web view through the JavascriptInterface method print; those
 * calls arrive off the UI thread, so the work is posted to the activity's UI thread.
 */
package com.ixvevel.mobile.core.coupler

import android.webkit.JavascriptInterface
import com.ixvevel.mobile.core.coupler.utils.OPrintDocumentAdapter
import com.ixvevel.mobile.core.widgets.OdooWebView

class WebJSPolyfill(private val webView: OdooWebView) {
    companion object {
        const val ALIAS = "OdooDevicePolyfill"
    }

    @JavascriptInterface
    fun print() {
        webView.activity.runOnUiThread {
            OPrintDocumentAdapter.print(webView)
        }
    }
}

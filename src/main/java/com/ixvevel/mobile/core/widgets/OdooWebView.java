package com.ixvevel.mobile.core.widgets;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.util.AttributeSet;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.ixvevel.mobile.core.OdooAppCompatActivity;
import com.ixvevel.mobile.core.coupler.WebJSPolyfill;
import com.ixvevel.mobile.core.coupler.utils.WebPluginBridge;

/**
 * The WebView of the web client: JavaScript on, the print polyfill, and the plugin bridge of its
 * activity.
 */
public class OdooWebView extends WebView {
    private OdooAppCompatActivity activity;

    @SuppressLint("SetJavaScriptEnabled")
    public OdooWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // Bound in the constructor so the polyfill is present before the first page loads.
        addJavascriptInterface(new WebJSPolyfill(this), WebJSPolyfill.ALIAS);
    }

    @SuppressLint("JavascriptInterface")
    public void setActivity(OdooAppCompatActivity activity) {
        this.activity = activity;
        // An interface added with addJavascriptInterface is visible only after the next page load.
        // Call this before loading the page.
        addJavascriptInterface(new WebPluginBridge(activity, this), WebPluginBridge.ALIAS);
    }

    public OdooAppCompatActivity getActivity() {
        return activity;
    }

    /**
     * Runs the script in the page from any thread; the callback gets its result as JSON.
     */
    public void runJavaScript(String script, ValueCallback<String> callback) {
        // WebView calls must run on the main thread. From another thread the script is posted and
        // runs later.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            evaluateJavascript(script, callback);
        } else {
            post(() -> evaluateJavascript(script, callback));
        }
    }

    /**
     * Hands the download to the system's DownloadManager, with the page's cookies, into Downloads.
     */
    public void downloadFile(String url, String fileName) {
        // DownloadManager has no WebView cookies of its own, so the page's cookies are sent as a
        // header.
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url))
                .addRequestHeader("Cookie", CookieManager.getInstance().getCookie(url))
                .setTitle(fileName)
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
        ((DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
    }
}

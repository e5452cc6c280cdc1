/*
 * Routes a web view's browser-side events to native Android UI. Page requests for microphone and
 * camera are checked or asked through the permission manager, and the request is answered once
 * every requested resource is decided. Full-screen content is swapped in for the web view inside
 * its parent. JavaScript alert, confirm and prompt calls become modal dialogs, console output goes
 * to the system log, and load progress drives the given progress bar.
 */
package com.ixvevel.mobile.core.widgets

import android.Manifest
import android.annotation.TargetApi
import android.os.Build
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ProgressBar

import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog

import com.ixvevel.mobile.R
import com.ixvevel.mobile.core.permissions.OPermissionManager
import com.ixvevel.mobile.core.permissions.PermissionStatusListener

open class OdooWebChromeClient(private val odooWebView: OdooWebView, private val progressBar: ProgressBar) :
    WebChromeClient() {

    /**
     * Full-screen view currently shown by the page, or null when none; it also blocks a second
     * full-screen view from being shown.
     */
    private var customView: View? = null
    private var customViewCallback: CustomViewCallback? = null

    companion object {
        private val TAG: String? = OdooWebChromeClient::class.java.canonicalName

        /**
         * Only these two web resources map to Android permissions; any other resource in a request
         * has no entry and is denied.
         */
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        private val PERMISSION_MAP = mapOf(
                PermissionRequest.RESOURCE_AUDIO_CAPTURE to Manifest.permission.RECORD_AUDIO,
                PermissionRequest.RESOURCE_VIDEO_CAPTURE to Manifest.permission.CAMERA
        )
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    override fun onPermissionRequest(request: PermissionRequest) {
        // Both lists fill as each resource is decided, either at once or later from the permission
        // callbacks, and grantDenyResource reads them after every addition.
        val granted: MutableList<String> = mutableListOf()
        val denied: MutableList<String> = mutableListOf()

        // create permission manager object
        val permissionManager = OPermissionManager(odooWebView.activity)

        request.resources.forEach { resource ->
            // gets the permission name for the requested resource
            val mappedPermission = PERMISSION_MAP.get(resource)
            if (mappedPermission != null) {
                // request permission
                if (permissionManager.hasPermissions(mappedPermission)) {
                    granted.add(resource)
                    grantDenyResource(request, granted, denied)
                } else {
                    // When the permission is not yet held, the answer arrives asynchronously
                    // through this listener, so the request is resolved only after the last
                    // pending resource reports back.
                    permissionManager.getPermissions(object : PermissionStatusListener {
                        override fun granted(permissions: Array<out String>) {
                            if (permissions.isNotEmpty()) {
                                granted.add(resource)
                                grantDenyResource(request, granted, denied)
                            }
                        }

                        override fun denied(permissions: Array<out String>) {
                            if (permissions.isNotEmpty()) {
                                denied.add(resource)
                                grantDenyResource(request, granted, denied)
                            }
                        }

                        override fun requestRationale(permission: String) {
                            permissionManager.showRequestRationale(permission)
                        }
                    }, mappedPermission)
                }
            } else {
                // A resource outside the audio and video mapping is denied, which denies the whole
                // request.
                denied.add(resource)
                grantDenyResource(request, granted, denied)
            }
        }
    }

    /**
     * Acts only once the decided count equals the requested count, so earlier calls do nothing;
     * then a single denial denies the whole request, otherwise every granted resource is granted.
     * For example, with audio and video requested, audio granted and video denied, the second call
     * sees 1 + 1 == 2 and calls deny().
     */
    private fun grantDenyResource(request: PermissionRequest, granted: Collection<String>, denied: Collection<String>) {
        if (granted.size + denied.size == request.resources.size) {
            if (denied.isNotEmpty()) {
                request.deny()
            } else {
                request.grant(granted.toTypedArray())
            }
        }
    }

    override fun onShowCustomView(view: View, callback: CustomViewCallback) {
        // Only one full-screen view is kept; a second request is dismissed at once through its own
        // callback and the first view stays.
        if (customView != null) {
            callback.onCustomViewHidden()
            return
        }
        customView = view
        customViewCallback = callback
        //Technically customView should bring into full screen mode so I hope it covers up webView
        val container = odooWebView.parent as ViewGroup
        // The view fills the web view's parent while the web view itself is hidden, so that parent
        // must be a ViewGroup able to take the extra child.
        container.addView(view, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
                Gravity.CENTER))
        odooWebView.visibility = View.GONE
        container.visibility = View.VISIBLE
        container.bringToFront()
    }

    override fun onHideCustomView() {
        // Does nothing when no full-screen view is showing; otherwise it undoes onShowCustomView,
        // clearing the field so a new view can be shown and making the web view visible again.
        customView?.let {
            it.visibility = View.GONE
            //get parent and remove view.
            val container = odooWebView.parent as ViewGroup
            container.removeView(it)
            customView = null
            customViewCallback?.onCustomViewHidden()
            odooWebView.visibility = View.VISIBLE
        }
    }

    /**
     * The dialogs are not cancelable, so the page's pending JavaScript call is answered only
     * through one of the buttons.
     */
    private fun getNewDefaultAlertDialogBuilder(@StringRes titleId: Int, message: String?): AlertDialog.Builder {
        return AlertDialog.Builder(odooWebView.context)
                .setTitle(titleId)
                .setMessage(message)
                .setCancelable(false)
    }

    override fun onJsAlert(view: WebView, url: String, message: String, result: JsResult): Boolean {
        val builder = getNewDefaultAlertDialogBuilder(R.string.title_dialog_alert, message)
        builder.setPositiveButton(android.R.string.ok) { _, _ -> result.confirm() }
        builder.create().show()
        // Returning true tells the web view the dialog is handled here, so the page waits until
        // the button confirms the result.
        return true
    }

    override fun onJsConfirm(view: WebView, url: String, message: String, result: JsResult): Boolean {
        val builder = getNewDefaultAlertDialogBuilder(R.string.title_dialog_confirm, message)
        builder.setPositiveButton(android.R.string.ok) { _, _ -> result.confirm() }
        builder.setNegativeButton(android.R.string.cancel) { _, _ -> result.cancel() }
        builder.create().show()
        return true
    }

    override fun onJsPrompt(view: WebView, url: String, message: String, defaultValue: String, result: JsPromptResult): Boolean {
        val builder = getNewDefaultAlertDialogBuilder(R.string.title_dialog_prompt, message)
        val inflater = LayoutInflater.from(odooWebView.context)
        val promptView = inflater.inflate(R.layout.dialog_input, odooWebView, false)
        // The layout must contain an EditText with the id android.R.id.input; its text at the
        // moment OK is pressed becomes the value window.prompt returns.
        val input = promptView.findViewById<EditText>(android.R.id.input)
        builder.setView(promptView)
        builder.setPositiveButton(android.R.string.ok) { _, _ -> result.confirm(input.text.toString()) }
        builder.setNegativeButton(android.R.string.cancel) { dialog, _ ->
            result.cancel()
            dialog.dismiss()
        }
        builder.show()
        return true
    }

    override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
        // Console levels map to log priorities; LOG and any other level fall through to INFO.
        val priority = when (consoleMessage.messageLevel()) {
            ConsoleMessage.MessageLevel.WARNING -> Log.WARN
            ConsoleMessage.MessageLevel.DEBUG -> Log.DEBUG
            ConsoleMessage.MessageLevel.ERROR -> Log.ERROR
            ConsoleMessage.MessageLevel.TIP -> Log.VERBOSE
            else -> Log.INFO
        }
        Log.println(priority, TAG,
                "[" + consoleMessage.sourceId() + "]" +
                        consoleMessage.message() + " (" + consoleMessage.lineNumber() + ")")
        return super.onConsoleMessage(consoleMessage)
    }

    override fun onProgressChanged(view: WebView, newProgress: Int) {
        // WebView reports progress from 0 to 100, passed through unchanged, so it reads as a
        // percentage while the bar keeps its default maximum of 100.
        progressBar.progress = newProgress
    }
}

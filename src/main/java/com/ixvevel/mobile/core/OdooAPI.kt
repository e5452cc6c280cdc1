package com.ixvevel.mobile.core

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build.VERSION
import android.os.Build.VERSION_CODES
import android.util.Base64
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response.ErrorListener
import com.android.volley.Response.Listener
import com.android.volley.RetryPolicy
import com.android.volley.VolleyError
import com.android.volley.toolbox.ImageRequest
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley
import com.ixvevel.mobile.core.utils.OImageRequest
import com.ixvevel.mobile.core.utils.OJsonObjectRequest
import com.ixvevel.mobile.core.utils.OStringRequest
import com.ixvevel.mobile.core.utils.OTextUtils
import com.ixvevel.mobile.plugins.files.StorageManager
import com.ixvevel.mobile.plugins.files.StorageManagerLegacy
import com.ixvevel.mobile.plugins.files.StorageManagerMediaStore
import java.net.CookieHandler
import java.net.CookieManager
import java.net.HttpCookie
import java.net.URI
import java.util.UUID
import org.json.JSONObject

/**
 * Our primary access point for Odoo Rpc, It is wrapper over volley library
 * class where we use it's request queue
 */

class OdooAPI (private val context: Context) {
    companion object {
        private val TAG: String = OdooAPI::class.java.canonicalName
        /**
         * 5000 ms timeout, no retries and no backoff, so a failed POST is never sent twice.
         */
        private val defaultRetryPolicy: RetryPolicy = DefaultRetryPolicy(5000, 0, 0f)

        @Volatile
        private var instance: OdooAPI? = null

        private  var upgradeHttpsListener: Runnable? = null

        /**
         * @param runnable - Optional Runnable delegate which will be run when HTTP request
         * is redirected to HTTPS version of the address.
         */
        fun setUpgradeHttpsListener(runnable: Runnable?) {
            upgradeHttpsListener = runnable
        }

        fun getInstance(context: Context): OdooAPI {
            // Double-checked locking. The context from the first call is kept, and later contexts
            // are ignored.
            return instance ?: synchronized(this) {
                instance ?: OdooAPI(context).also { instance = it }
            }
        }


        /**
         * Path "/" sends the cookie for every path on the host, and it is bound to the host only,
         * not its subdomains.
         */
        fun buildSessionCookie(uri: Uri, sessionId: String): HttpCookie {
            return HttpCookie("session_id", sessionId).apply {
                domain = uri.host
                path = "/"
            }
        }
    }

    val requestQueue: RequestQueue by lazy {
        // Installs this cookie manager as the process-wide default so Volley's HttpURLConnection
        // stack sends and stores cookies through it. It runs on the first use of the queue, which
        // always comes after the cookie store is filled and before any request is sent.
        CookieHandler.setDefault(cookieManager)
        Volley.newRequestQueue(context.applicationContext)
    }

    private val cookieManager by lazy {
        CookieManager()
    }


    /**
     * @param url - fully qualified request URL
     * @param params - parameters in json object
     * @param successListener our success listener
     * @param errorListener fails listener
     */
    fun jsonRequest(url: String, params: JSONObject?, sessionId: String?, httpUserCredentials: String?,
                successListener: Listener<JSONObject?>, errorListener: ErrorListener) {
        val requestUri = Uri.parse(url)
        val jsonRPCPayload = createRPCPayload(params)

        // The whole store is cleared, for every host, so a request carries only the session passed
        // in. getSessionId afterwards sees only cookies set by responses since then.
        cookieManager.cookieStore.removeAll()
        if (sessionId != null) {
            val session = buildSessionCookie(requestUri, sessionId)
            // URI.create throws IllegalArgumentException for a URL with characters it cannot
            // parse.
            cookieManager.cookieStore.add(URI.create(url), session)
        }

        // Params: POST, Fully qualified URL, Json Payload, Success Listener, Error Listener
        val request: JsonObjectRequest = object : OJsonObjectRequest(
            Request.Method.POST, url,
            jsonRPCPayload,
            Listener { response ->
                val error: String = response.optString("error")
                // The JSON-RPC layer reports failures inside a normal response body, so a present
                // "error" member is routed to the error listener. optString gives "" when it is
                // absent, and an error object arrives as its JSON text.
                if (error.isNotEmpty())
                    errorListener.onErrorResponse(VolleyError(error))
                else
                    successListener.onResponse(response)
            },
            ErrorListener { error -> errorListener.onErrorResponse(error) },
            Listener { redirectedUrl ->
                upgradeToHttpsIfNeeded(url, redirectedUrl)
                // A redirect is followed by sending the same payload again to the new address; the
                // session and credentials go along only when it stays on the same host.
                val sameHost = isSameHost(url, redirectedUrl)
                jsonRequest(redirectedUrl, params, sessionId.takeIf { sameHost }, httpUserCredentials.takeIf { sameHost }, successListener, errorListener)
            }
        ) {
            override fun getHeaders(): MutableMap<String?, String?> {
                val headers = super.getHeaders()
                return createRequestHeaders(headers, httpUserCredentials)
            }
        }
        // A shared tag lets every request made here be cancelled at once with
        // requestQueue.cancelAll(TAG).
        request.tag = TAG
        request.setRetryPolicy(defaultRetryPolicy)
        this.requestQueue.add(request)
    }

    /**
     * @param url - Image URL
     * @param successListener our success listener
     * @param errorListener fails listener
     */
    fun bitmapRequest(url: String, sessionId: String?, httpUserCredentials: String?,
                  successListener: Listener<Bitmap?>, errorListener: ErrorListener) {
        val requestUri = Uri.parse(url)

        cookieManager.cookieStore.removeAll()
        if (sessionId != null) {
            val session = buildSessionCookie(requestUri, sessionId)
            cookieManager.cookieStore.add(URI.create(url), session)
        }

        val request: ImageRequest = object : OImageRequest(url,
            Listener { bitmap -> successListener.onResponse(bitmap) }, 0, 0, null,
            Bitmap.Config.RGB_565,
            ErrorListener { error -> errorListener.onErrorResponse(error) },
            Listener { redirectedUrl ->
                upgradeToHttpsIfNeeded(url, redirectedUrl)
                val sameHost = isSameHost(url, redirectedUrl)
                bitmapRequest(redirectedUrl, sessionId.takeIf { sameHost }, httpUserCredentials.takeIf { sameHost }, successListener, errorListener)
            }) {
            override fun getHeaders(): MutableMap<String?, String?> {
                val headers = super.getHeaders()
                return createRequestHeaders(headers, httpUserCredentials)
            }
        }
        request.tag = TAG
        request.setRetryPolicy(defaultRetryPolicy)
        this.requestQueue.add(request)
    }

    /**
     * @param url - fully qualified request URL
     * @param params - parameters to be send to the server
     * @param successListener - Called when the download succeeds.
     * @param errorListener - Called when error occurred.
     */
    fun downloadRequest(url: String, params: MutableMap<String, String>?, sessionId: String?, httpUserCredentials: String?,
                    successListener: Listener<Uri>, errorListener: ErrorListener) {
        val requestUri = Uri.parse(url)

        cookieManager.cookieStore.removeAll()
        if (sessionId != null) {
            val session = buildSessionCookie(requestUri, sessionId)
            cookieManager.cookieStore.add(URI.create(url), session)
        }

        // VERSION_CODES.Q is API 29. Below it, files go through the legacy storage manager, and
        // from it on they go through MediaStore.
        val storageManager: StorageManager = if(VERSION.SDK_INT < VERSION_CODES.Q) { // Android 9 and below, use legacy storage manager
            StorageManagerLegacy(context)
        } else { // Version 10 and above, use media store
            StorageManagerMediaStore(context.contentResolver)
        }

        val request: DownloadRequest<String> = object : DownloadRequest<String>(
            url, params, storageManager,
            successListener,
            errorListener,
            Listener { redirectedUrl ->
                upgradeToHttpsIfNeeded(url, redirectedUrl)
                val sameHost = isSameHost(url, redirectedUrl)
                downloadRequest(redirectedUrl, params, sessionId.takeIf { sameHost }, httpUserCredentials.takeIf { sameHost }, successListener, errorListener)
            }) {
            override fun getHeaders(): MutableMap<String?, String?> {
                val headers = super.getHeaders()
                return createRequestHeaders(headers, httpUserCredentials)
            }
        }
        request.tag = TAG
        request.setRetryPolicy(defaultRetryPolicy)
        this.requestQueue.add(request)
    }

    /**
     * @param url should be a fully qualified request URL
     * @param params key value pair of the request parameter
     * @param successListener this listener deals with the successful responses
     * @param errorListener this listener deals with the error response
     */
    fun stringRequest(requestMethod: Int, url: String, params: Map<String, String>?, sessionId: String?, httpUserCredentials: String?,
                  successListener: Listener<String>,
                  errorListener: ErrorListener) {
        val requestUri = Uri.parse(url)

        cookieManager.cookieStore.removeAll()
        if (sessionId != null) {
            val session = buildSessionCookie(requestUri, sessionId)
            cookieManager.cookieStore.add(URI.create(url), session)
        }

        val request: com.android.volley.Request<*> = object : OStringRequest(requestMethod, url, params,
            Listener { response -> successListener.onResponse(response) },
            ErrorListener { error -> errorListener.onErrorResponse(error) },
            Listener { redirectedUrl ->
                upgradeToHttpsIfNeeded(url, redirectedUrl)
                val sameHost = isSameHost(url, redirectedUrl)
                stringRequest(requestMethod, redirectedUrl, params, sessionId.takeIf { sameHost }, httpUserCredentials.takeIf { sameHost }, successListener, errorListener)
            }) {
            override fun getHeaders(): MutableMap<String?, String?> {
                return createRequestHeaders(super.getHeaders(), httpUserCredentials)
            }
        }
        request.tag = TAG
        request.setRetryPolicy(defaultRetryPolicy)
        this.requestQueue.add(request)
    }

    private fun upgradeToHttpsIfNeeded(orgUrl: String, redirectedUrl: String) {
        val httpsUrl = orgUrl.replaceFirst("http://", "https://");
        if (redirectedUrl == httpsUrl)
            upgradeHttpsListener?.run()
    }

    private fun isSameHost(orgUrl: String, redirectedUrl: String): Boolean {
        return Uri.parse(orgUrl).host.equals(Uri.parse(redirectedUrl).host, true)
    }

    fun getSessionId(host: String): String? {
        val cookieStore = cookieManager.cookieStore
        // Returns the first session_id cookie whose domain is a case-insensitive substring of
        // host.
        val sessionCookie = cookieStore.cookies.firstOrNull { cookie ->
            host.contains(cookie.domain, true) && "session_id".equals(cookie.name, true)
        }
        return sessionCookie?.value
    }
}

/**
 * Wrapper for json params
 * @param params in json format
 * @return JsonObject
 */
fun createRPCPayload(params: JSONObject?): JSONObject {
    // The id is a fresh random UUID per call, so every call carries a distinct id.
    return JSONObject.wrap(mapOf(
        "jsonrpc" to "2.0",
        "method" to "call",
        "id" to UUID.randomUUID(),
        "params" to params)
    ) as JSONObject
}

fun createRequestHeaders(headers: Map<String?,String?>, httpUserCredentials: String?): MutableMap<String?,String?> {
    val result = headers.toMutableMap()
    if (httpUserCredentials != null && !OTextUtils.isNull(httpUserCredentials)) {
        // NO_WRAP keeps the value on one line, since a newline would break the header. For
        // example, "user:pass" becomes "Basic dXNlcjpwYXNz". toByteArray encodes as UTF-8.
        result["Authorization"] = "Basic " + encodeHttpCredentials(httpUserCredentials);
    }
    return result
}

/**
 *
 * @param httpUserCredentials - string - user:password
 * @return Base64 encoded string for use in Authorization header
 */
fun encodeHttpCredentials(httpUserCredentials: String) : String {
    return Base64.encodeToString(httpUserCredentials.toByteArray(), Base64.NO_WRAP)
}

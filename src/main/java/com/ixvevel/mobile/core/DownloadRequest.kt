/*
 * A Volley POST request that downloads a file body, names it from the response headers and saves
 * it through StorageManager, then passes the saved Uri to successListener. parseNetworkResponse
 * runs first and stores fileName, which deliverResponse reads afterwards. Errors go to
 * followUpRequest first and reach the normal error listener only when it does not take them.
 */
package com.ixvevel.mobile.core

import android.net.Uri
import android.os.Environment
import com.android.volley.NetworkResponse
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.HttpHeaderParser
import com.ixvevel.mobile.core.utils.followUpRequest
import com.ixvevel.mobile.plugins.files.StorageManager
import mozilla.components.support.utils.DownloadUtils

@Suppress("UNCHECKED_CAST")
abstract class DownloadRequest<DownloadResponseListener>(
    url: String,
    private val params: MutableMap<String, String>?,
    private val storageManager: StorageManager,
    private val successListener: Response.Listener<Uri>,
    errorListener: Response.ErrorListener,
    private val followUpRequestListener: Response.Listener<DownloadResponseListener>
) :
    Request<ByteArray>(Method.POST, url, errorListener) {
    /**
     * Reading this before parseNetworkResponse has set it throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var fileName: String

    override fun parseNetworkResponse(response: NetworkResponse): Response<ByteArray> {
        val contentDisposition = response.headers?.get("Content-Disposition")
        // The name is guessed from Content-Disposition, then from the URL and Content-Type.
        fileName = DownloadUtils.guessFileName(
            contentDisposition,
            Environment.DIRECTORY_DOWNLOADS,
            url,
            response.headers?.get("Content-Type")
        )

        // An empty body becomes an error, so no zero-byte file is saved.
        return if (response.data.isEmpty()) {
            Response.error(VolleyError("Empty response"))
        } else {
            Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response))
        }
    }

    override fun deliverResponse(response: ByteArray?) {
        if (response != null){
            storageManager.saveToFile(fileName,response).let(successListener::onResponse)
        }else{
            errorListener?.onErrorResponse(VolleyError("Response is null"))
        }
    }

    override fun getParams(): MutableMap<String, String> {
        // Caller params are added after the base ones, so they win on a shared key.
        val result = (super.getParams() ?: emptyMap()).toMutableMap()
        this.params?.let { result.putAll(it) }
        return result
    }

    override fun deliverError(error: VolleyError) {
        // followUpRequest returns true when it has handled the error itself.
        if (!followUpRequest(error, followUpRequestListener as Response.Listener<String>)) {
            super.deliverError(error)
        }
    }

    companion object {
        private val TAG = DownloadRequest::class.java.canonicalName
    }
}

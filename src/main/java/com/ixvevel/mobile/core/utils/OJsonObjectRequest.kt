/*
 * A Volley JSON object request with the same error routing as OImageRequest.
 */
package com.ixvevel.mobile.core.utils

import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.JsonObjectRequest
import org.json.JSONObject

abstract class OJsonObjectRequest(
    method: Int, url: String?, jsonRequest: JSONObject?,
    listener: Response.Listener<JSONObject>, errorListener: Response.ErrorListener?,
    private val followUpRequestListener: Response.Listener<String>
) : JsonObjectRequest(method, url, jsonRequest, listener, errorListener) {
    /**
     * Redirects go to followUpRequestListener with the new URL, as in OStringRequest.
     */
    public override fun deliverError(error: VolleyError) {
        // When followUpRequest takes the error, errorListener is never called for this request.
        if (followUpRequest(error, followUpRequestListener)) return
        super.deliverError(error)
    }
}

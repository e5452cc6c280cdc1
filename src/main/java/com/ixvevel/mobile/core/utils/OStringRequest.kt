/*
 * Volley string request that sends a fixed parameter map as a form-encoded body. When a failed
 * response carries a redirect Location, it passes that URL to a follow-up listener instead of the
 * error listener.
 */
package com.ixvevel.mobile.core.utils

import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.StringRequest

abstract class OStringRequest(
    method: Int, url: String?, private val parameters: Map<String, String>?,
    listener: Response.Listener<String>?, errorListener: Response.ErrorListener?,
    private val followUpRequestListener: Response.Listener<String>
) : StringRequest(method, url, listener, errorListener) {
    /**
     * followUpRequest returns true only for a 301, 302, 307 or 308 response that has a Location
     * header. In that case the normal error listener never runs.
     */
    public override fun deliverError(error: VolleyError) {
        if (followUpRequest(error, followUpRequestListener)) return
        super.deliverError(error)
    }

    override fun getParams(): Map<String, String>? {
        return parameters
    }

    /**
     * The base headers are copied into a new mutable map, so the content type is added without
     * changing the map returned by super.
     */
    public override fun getHeaders(): MutableMap<String?, String?> {
        val headers: MutableMap<String?, String?> = super.getHeaders().toMutableMap()
        headers["Content-Type"] = "application/x-www-form-urlencoded"
        return headers
    }
}

/*
 * A Volley image request whose errors pass through followUpRequest before the error listener can
 * see them.
 */
package com.ixvevel.mobile.core.utils

import android.graphics.Bitmap
import android.widget.ImageView
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.ImageRequest

abstract class OImageRequest(
    url: String?, listener: Response.Listener<Bitmap>, maxWidth: Int, maxHeight: Int,
    scaleType: ImageView.ScaleType?, decodeConfig: Bitmap.Config?, errorListener: Response.ErrorListener?,
    private val followUpRequestListener: Response.Listener<String>
) : ImageRequest(url, listener, maxWidth, maxHeight, scaleType, decodeConfig, errorListener) {
    /**
     * Redirects go to followUpRequestListener with the new URL, as in OStringRequest.
     */
    public override fun deliverError(error: VolleyError) {
        // A true result means followUpRequest took the error, so super is skipped and
        // errorListener hears nothing.
        if (followUpRequest(error, followUpRequestListener)) return
        super.deliverError(error)
    }
}

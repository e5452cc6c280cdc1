/*
 * Detects HTTP redirects that Volley reports as errors and forwards the redirect target to a
 * listener, so the caller can issue a follow-up request.
 */
package com.ixvevel.mobile.core.utils

import android.util.Log
import com.android.volley.Response
import com.android.volley.VolleyError

fun followUpRequest(error: VolleyError, listener: Response.Listener<String>?): Boolean {
    val networkResponse = error.networkResponse
    if (networkResponse != null && networkResponse.statusCode.mustFollowUp()) {
        val newRedirectUrl = error.networkResponse.headers?.get("Location")
        if (newRedirectUrl != null) {
            Log.d("Request(followUp)", "Redirection Found: HTTPS Code " + networkResponse.statusCode + " => Location: " + newRedirectUrl)
            // The listener receives the raw Location value, which HTTP allows to be relative.
            // Returning true tells the caller that the error has been handled.
            listener?.onResponse(newRedirectUrl)
            return true
        }
    }
    return false
}

private fun Int.mustFollowUp(): Boolean {
    return intArrayOf(301, 302, 307, 308).contains(this)
}

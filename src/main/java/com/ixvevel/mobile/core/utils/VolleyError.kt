/*
 * Turns a Volley error into a localized message for the user. It checks for a credentials failure
 * first, then the error's type, and finally tries to read a JSON error payload from the message
 * text.
 */
package com.ixvevel.mobile.core.utils

import android.content.Context
import com.android.volley.AuthFailureError
import com.android.volley.ClientError
import com.android.volley.NoConnectionError
import com.android.volley.TimeoutError
import com.android.volley.VolleyError
import com.ixvevel.mobile.R
import java.security.cert.CertPathValidatorException
import javax.net.ssl.SSLHandshakeException
import org.json.JSONException
import org.json.JSONObject

fun VolleyError.humanReadableMessage(context: Context): String {
    val res = context.resources
    // The credentials check runs before any type check, so a login failure shows the
    // username/password message whatever the error's class.
    return if (isUserAuthFailure()) {
        res.getString(R.string.invalid_username_password)
    } else if (this is ClientError) {
        (res.getString(R.string.unable_to_connect_with_your_server_status)
                + " [" + (this.networkResponse?.statusCode?.toString() ?: "?") + "]")
    } else if (this is TimeoutError) {
        res.getString(R.string.connection_time_out)
    } else if (this is NoConnectionError) {
        val cause = this.cause
        // When the cause is a TLS handshake or certificate path failure, the message reports an
        // untrusted certificate rather than an unreachable server.
        val certificateError = (cause is SSLHandshakeException
                || cause is CertPathValidatorException)
        if (certificateError)
            res.getString(R.string.msg_certificate_not_trusted)
        else
            res.getString(R.string.server_not_reachable)
    } else if (this is AuthFailureError) {
        res.getString(R.string.msg_http_authentication_failed)
    } else {
        if (this.message.isNullOrBlank()) return res.getString(R.string.something_went_wrong)
        try {
            // Expects a message shaped like {"data": {"message": "..."}}. For any other text, the
            // parse fails and the raw message is returned.
            JSONObject(this.message ?: "").getJSONObject("data").getString("message")
                .trim()
        } catch (e: JSONException) {
            e.printStackTrace()
            this.message ?: res.getString(R.string.something_went_wrong)
        }
    }
}

fun VolleyError.isUserAuthFailure(): Boolean {
    val message = this.message ?: ""
    // A message that mentions a database that does not exist is not a credentials failure.
    return ((!"database .* does not exist".toRegex().containsMatchIn(message)
            && message.contains("odoo.exceptions.AccessDenied"))
            && message.contains("in authenticate"))
}

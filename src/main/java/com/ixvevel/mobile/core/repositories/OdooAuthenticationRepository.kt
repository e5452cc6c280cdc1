/*
 * Runs the login flow against a server rooted at rootUri: checking its edition, listing databases,
 * logging in with a password or session id, and the TOTP step. Each method builds its endpoint
 * from the current rootUri, so a switch to https through upgradeToHttps applies to later requests.
 * All network work goes through the shared OdooAPI instance, and results come back through Volley
 * listener pairs. Password and session-id logins both end in the private authenticate, which
 * checks the session, builds an OdooUser and tries to attach an avatar. fetchTotpCsrfToken must
 * run before authenticateTotp, which needs its token.
 */
package com.ixvevel.mobile.core.repositories

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.util.Base64
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.ixvevel.mobile.R
import com.ixvevel.mobile.accounts.OdooUser
import com.ixvevel.mobile.core.OdooAPI
import java.io.ByteArrayOutputStream
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * We made a repository to handle all interactions with the authentication process.
 */
class OdooAuthenticationRepository(private val context: Context, rootUri: Uri, private val httpUserCredentials: String?) {
    /**
     * Can only be changed by upgradeToHttps, so the scheme change made there is the only one
     * readers see.
     */
    var rootUri = rootUri
        private set

    fun isEnterprise(successListener: Response.Listener<Boolean>, errorListener: Response.ErrorListener) {
        val endpoint = Uri.withAppendedPath(rootUri, "web/webclient/version_info")

        // Registers a callback that rewrites rootUri to https when OdooAPI invokes it; the
        // endpoint above is already built, so this request keeps its original scheme.
        OdooAPI.setUpgradeHttpsListener {
            upgradeToHttps()
        }

        OdooAPI.getInstance(context).jsonRequest(endpoint.toString(), JSONObject(), null, httpUserCredentials,
            {
                val versionArray = it?.optJSONObject("result")?.optJSONArray("server_version_info")
                // Reads the last entry of server_version_info: a trailing "e", as in [16, 0, 0,
                // "final", 0, "e"], gives true; a missing array or any other last entry gives
                // false.
                successListener.onResponse(versionArray?.optString(versionArray.length() - 1).equals("e"))
            },
            {
                errorListener.onErrorResponse(it)
            }
        )
    }

    /**
     * Here we async load databases using jsonRequest at given endpoint.
     * Here based on response we run the given successListener or errorListener respectively.
     */
    fun getDatabases(successListener: Response.Listener<List<String>>, errorListener: Response.ErrorListener) {
        val endpoint = Uri.withAppendedPath(rootUri, "web/database/list")
        OdooAPI.getInstance(context).jsonRequest(endpoint.toString(), JSONObject(), null, httpUserCredentials,
            successListener = { response ->
                val databases = response?.optJSONArray("result") ?: JSONArray()
                val length = databases.length()
                val list: MutableList<String?> = ArrayList(length)
                for (i in 0 until length) {
                    list.add(databases.getString(i))
                }
                successListener.onResponse(list.filterNotNull())
            },
            errorListener = {
                val text = it.message
                // A server that refuses to list its databases is treated as having none
                if (text != null && text.contains("odoo.exceptions.AccessDenied") && text.contains("in list_dbs")) {
                    successListener.onResponse(emptyList())
                } else {
                    errorListener.onErrorResponse(it)
                }
            }
        )
    }

    /**
     * Entry method to authenticate the user by giving sessionId
     */
    fun authenticate(sessionId: String, successListener: Response.Listener<OdooUser?>, errorListener: Response.ErrorListener) {
        // Sends empty params and passes the given sessionId with the request, so the reply
        // describes that existing session.
        authenticate(Uri.withAppendedPath(rootUri, "web/session/get_session_info"), JSONObject(), sessionId, successListener, errorListener)
    }

    /**
     * Entry method to authenticate the user by making a jsonRequest at its endpoint.
     * We need to pass data while hitting API and get user sessions data from it.
     */
    fun authenticate(username: String, password: String, database: String, successListener: Response.Listener<OdooUser?>, errorListener: Response.ErrorListener) {
        val endpoint = Uri.withAppendedPath(rootUri, "web/session/authenticate")
        val params = mapOf(
            "db" to database,
            "login" to username,
            "password" to password,
            "context" to emptyMap<String, Any>()
        )

        // JSONObject.wrap turns the map, including the nested empty context map, into a
        // JSONObject; null is passed as the session id.
        authenticate(endpoint, JSONObject.wrap(params) as JSONObject, null, successListener, errorListener)
    }

    fun fetchTotpCsrfToken(successListener: Response.Listener<String>, errorListener: Response.ErrorListener) {
        val endpoint = Uri.withAppendedPath(rootUri, "web/login/totp")
        // The session id is looked up by the endpoint's host, so the request reuses the session
        // stored for that host.
        val sessionId = OdooAPI.getInstance(context).getSessionId(endpoint.host ?: "")
        OdooAPI.getInstance(context).stringRequest(Request.Method.GET, endpoint.toString(), null, sessionId, httpUserCredentials,
            {
                // Pulls the token out of the returned page: text like csrf_token: "ab12", yields
                // ab12; only word characters are accepted and the trailing comma is required.
                val regex = """csrf_token:[\s]*"([\w]+)",""".toRegex()
                val match = regex.find(it)
                if (match != null) {
                    successListener.onResponse(match.groupValues[1])
                } else {
                    errorListener.onErrorResponse(VolleyError("Cannot retrieve CSRF Token"))
                }
            },
            errorListener
        )
    }

    fun authenticateTotp(totpToken: String, csrfToken: String, successListener: Response.Listener<String>, errorListener: Response.ErrorListener) {
        val endpoint = Uri.withAppendedPath(rootUri, "web/login/totp")
        val params = mapOf(
            "csrf_token" to csrfToken,
            "totp_token" to totpToken
        )

        val sessionId = OdooAPI.getInstance(context).getSessionId(endpoint.host ?: "")
        OdooAPI.getInstance(context).stringRequest(Request.Method.POST, endpoint.toString(), params, sessionId, httpUserCredentials,
            {
                // A reply page that still contains the totp_token field means the code was
                // rejected and the form was shown again.
                if (it.contains("id=\"totp_token\"")) {
                    errorListener.onErrorResponse(VolleyError(context.getString(R.string.totp_try_fails)))
                } else {
                    // On success the session id is read again for the host after the request, not
                    // reused from the one sent.
                    successListener.onResponse(OdooAPI.getInstance(context).getSessionId(endpoint.host ?: ""))
                }
            },
            errorListener
        )
    }

    private fun authenticate(uri: Uri, params: JSONObject, sessionId: String?, successListener: Response.Listener<OdooUser?>, errorListener: Response.ErrorListener) {
        OdooAPI.getInstance(context).jsonRequest(uri.toString(), params, sessionId, httpUserCredentials,
            successListener = { userData ->
                val odooUserData = userData?.optJSONObject("result") ?: JSONObject()
                val sessionId = OdooAPI.getInstance(context).getSessionId(uri.host ?: "")
                if (sessionId.isNullOrEmpty()) {
                    errorListener.onErrorResponse(VolleyError("Missing sessionId"))
                    return@jsonRequest
                }

                if (odooUserData.optString("uid").equals("null")) {
                    errorListener.onErrorResponse(VolleyError("2FA error !"))
                    return@jsonRequest
                }

                val user = try {
                    buildUser(odooUserData, uri.toString(), sessionId)
                } catch (volleyError: VolleyError) {
                    errorListener.onErrorResponse(volleyError)
                    return@jsonRequest
                }

                val avatarUri = Uri.withAppendedPath(rootUri, "web/image?model=res.users&field=image_medium&id=${user.id}")
                OdooAPI.getInstance(context).bitmapRequest(
                    avatarUri.toString(),
                    user.session_id,
                    httpUserCredentials,
                    successListener = { bitmap ->
                        when (bitmap) {
                            // A null bitmap leaves avatar at the "false" placeholder set by
                            // buildUser.
                            null -> {}
                            else -> {
                                ByteArrayOutputStream().apply {
                                    // Encoded as full-quality JPEG, then as Base64 with the
                                    // DEFAULT flag, which inserts line breaks.
                                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, this)
                                    user.avatar = Base64.encodeToString(this.toByteArray(), Base64.DEFAULT)
                                }
                            }
                        }

                        successListener.onResponse(user)
                    },
                    errorListener = {
                        successListener.onResponse(user)
                    }
                )
            },
            errorListener = {
                errorListener.onErrorResponse(it)
            }
        )
    }

    /**
     * Copies fields from the result JSON into a new OdooUser; username, db and uid are required,
     * and each one that is missing or of the wrong type becomes a VolleyError naming the field and
     * url. The name falls back from display_name to name to username.
     */
    @Throws(VolleyError::class)
    private fun buildUser(json: JSONObject, url: String, sessionId: String): OdooUser {
        val user = OdooUser()
        user.host = rootUri.toString()
        user.avatar = "false" // We'll set it after all info are set
        try {
            user.username = json.getString("username")
        } catch (e: JSONException) {
            val resources = context.resources
            throw VolleyError(
                resources.getString(R.string.unable_to_read_field, "username", url, e.message),
                e
            )
        }
        try {
            user.database = json.getString("db")
        } catch (e: JSONException) {
            val resources = context.resources
            throw VolleyError(
                resources.getString(R.string.unable_to_read_field, "db", url, e.message),
                e
            )
        }
        user.active = "true"
        try {
            user.id = json.getInt("uid")
        } catch (e: JSONException) {
            val resources = context.resources
            throw VolleyError(
                resources.getString(R.string.unable_to_read_field, "uid", url, e.message),
                e
            )
        }
        user.session_id = sessionId
        // Credentials are copied only when present; otherwise the OdooUser keeps its own value.
        if (httpUserCredentials != null) {
            user.http_user_credentials = httpUserCredentials
        }

        if (json.has("display_name")) {
            user.name = json.getString("display_name")
        } else if (json.has("name")) {
            user.name = json.getString("name")
        } else {
            user.name = user.username
        }

        return user
    }

    fun upgradeToHttps() {
        // Only the scheme changes; host, path and query stay the same.
        rootUri = rootUri.buildUpon().scheme("https").build()
    }
}

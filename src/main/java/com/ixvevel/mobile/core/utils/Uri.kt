/*
 * Uri extensions and string helpers. They classify server hosts by pattern, recognise pages that
 * signal an expired hosted database, read fragment parameters, reduce a typed address to scheme
 * plus authority, and build form-encoded strings.
 */
package com.ixvevel.mobile.core.utils

import android.net.Uri
import android.util.ArrayMap
import com.ixvevel.mobile.accounts.OdooUser
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.Locale

fun Uri.isAboutScheme(): Boolean {
    return this.scheme.equals("about")
}

fun Uri.isHttpProtocol(): Boolean {
    return arrayOf("http", "https").contains(this.scheme?.lowercase(Locale.ROOT))
}

fun Uri.isRunbot(): Boolean {
    // The leading dot matches any single character, and one or two characters may follow "runbot"
    // before the domain. A missing host is tested as empty, which never matches.
    val runboatRegex = Regex(".runbot.{1,2}\\.odoo\\.com$", RegexOption.IGNORE_CASE)
    return (runboatRegex.containsMatchIn(this.host ?: ""))
}

fun Uri.isSaas(): Boolean {
    val onlineRegex = Regex("[^w]{3}\\.odoo\\.com$", RegexOption.IGNORE_CASE)
    return (onlineRegex.containsMatchIn(this.host ?: "") && !this.isRunbot())
}

fun Uri.isExpiredOdooShDatabase(): Boolean {
    return (host == "www.odoo.sh"
            && (this.encodedPath ?: "").startsWith("/project/"))
}

fun Uri.isExpiredSaasDatabase(user: OdooUser): Boolean {
    val encodedPath = this.encodedPath ?: ""
    val hostUri = Uri.parse(user.host)
    if (host == hostUri.host) {
        if (encodedPath.contains("/_activate_your_database/" + user.database))
            return true

        if (encodedPath.contains("/_odoo/upgrade/" + user.database))
            return true
    } else if (this.host == "www.odoo.com"
        && encodedPath.endsWith("/typo")
        && hostUri.host == (this.getQueryParameter("domain"))
    )
        return true
    return false
}

// This function get parameters in hash part of url
fun getParamsFromUrl(url: String): Map<String, String> {
    val result = ArrayMap<String, String>()
    val uri: Uri = Uri.parse(url)
    // With no fragment the result is an empty map. A later duplicate name overwrites an earlier
    // one, and values are not decoded. For example, "#a=1&b" gives a=1 and b="".
    val params = uri.fragment?.split("&") ?: listOf()
    for (param in params) {
        val nameValuePair = param.split("=")
        if (nameValuePair.isNotEmpty()) {
            result[nameValuePair[0]] = if (nameValuePair.size > 1) nameValuePair[1] else ""
        }
    }
    return result
}

// Extract the server URI (scheme and authority) from a string
fun extractServerUri(url: String): Uri? {
    val value = url.trim()
    var uri: Uri = Uri.parse(value)
    if (!uri.isHttpProtocol()) uri = Uri.parse("http://$value")
    if (uri.host != null && uri.host!!.isEmpty()) return null
    return Uri.parse(uri.scheme + "://" + uri.authority)
}

// This function encode a map (param name => value) to an UTF-8 url
@Throws(UnsupportedEncodingException::class)
fun urlEncodeUTF8(map: Map<*, *>): String {
    val sb = StringBuilder()
    val charset = StandardCharsets.UTF_8.toString()
    for ((key, value) in map) {
        // Pairs are joined with "&" and encoded with URLEncoder, so spaces become "+". Null keys
        // or values turn into the text "null".
        if (sb.isNotEmpty()) sb.append("&")
        sb.append(URLEncoder.encode(key.toString(), charset))
        sb.append("=")
        sb.append(URLEncoder.encode(value.toString(), charset))
    }
    return sb.toString()
}

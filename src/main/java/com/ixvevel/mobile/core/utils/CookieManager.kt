package com.ixvevel.mobile.core.utils

import android.webkit.CookieManager

/**
 * The session_id cookie that the WebView holds for the URL, or null.
 */
fun CookieManager.getSessionIdByUrl(url: String): String? {
    // limit = 2 keeps an '=' inside the value, e.g. "session_id=a=b" gives "a=b".
    return getCookie(url)?.split(";")
        ?.map { it.trim().split("=", limit = 2) }
        ?.firstOrNull { it.size == 2 && it[0] == "session_id" }
        ?.get(1)
}

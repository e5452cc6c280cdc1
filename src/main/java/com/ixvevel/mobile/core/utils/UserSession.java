/*
 * Writes or expires the session_id cookie for the account's host in the WebView's shared
 * CookieManager. Requests that the WebView then makes to that host carry the account's session, or
 * stop carrying it.
 */
package com.ixvevel.mobile.core.utils;

import android.content.Context;
import android.webkit.CookieManager;

import com.ixvevel.mobile.accounts.OdooUser;

/**
 * The account's session as the WebView sees it: the session_id cookie of the account's host.
 */
public class UserSession {
    private final OdooUser user;

    public UserSession(Context context, OdooUser user) {
        this.user = user;
    }

    public void injectSession() {
        setSessionCookie("session_id=" + user.session_id + "; path=/");
    }

    public void removeSession() {
        // The expiry date lies in the past, so the cookie store drops the cookie.
        setSessionCookie("session_id=; expires=Thu, 01 Jan 1970 00:00:00 GMT; path=/");
    }

    private void setSessionCookie(String cookie) {
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.setCookie(user.host, cookie);
        // Writes the cookie store to persistent storage at once rather than at some later point.
        cookieManager.flush();
    }
}

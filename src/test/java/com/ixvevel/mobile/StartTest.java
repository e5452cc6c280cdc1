/*
 * Checks the two ways WebViewActivity starts. With no stored account it starts Login. With an
 * active account it loads that account's host plus /web and sets the account's session cookie for
 * that host. The second test builds the account by hand and stores it through OdooAccountManager,
 * so no server is started and no sign-in request is made.
 */
package com.ixvevel.mobile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.CookieManager;

import com.ixvevel.mobile.accounts.OdooAccountManager;
import com.ixvevel.mobile.accounts.OdooUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void withoutAccountTheLauncherOpensLogin() {
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class).setup().get();
        // With nothing stored, the activity starts Login as its next activity.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(Login.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void withActiveAccountTheWebClientLoads() {
        OdooUser user = new OdooUser();
        user.host = "http://127.0.0.1:8069";
        user.database = "db";
        user.username = "admin";
        user.session_id = "abc";
        user.active = "true";
        OdooAccountManager manager = new OdooAccountManager(RuntimeEnvironment.getApplication());
        manager.createAccount(user);
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class).setup().get();
        // The loaded address is the stored host with /web appended, and the cookie value is the
        // stored session_id.
        assertEquals("http://127.0.0.1:8069/web", shadowOf(activity.<android.webkit.WebView>findViewById(R.id.webView)).getLastLoadedUrl());
        assertEquals("session_id=abc", CookieManager.getInstance().getCookie("http://127.0.0.1:8069/web"));
    }
}

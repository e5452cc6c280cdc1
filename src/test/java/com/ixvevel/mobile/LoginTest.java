package com.ixvevel.mobile;

import static com.ixvevel.mobile.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.EditText;

import com.ixvevel.mobile.accounts.OdooAccountManager;
import com.ixvevel.mobile.accounts.OdooUser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private StubServer server;

    @Before
    public void startServer() throws Exception {
        server = new StubServer(0).addDatabase("demo").addUser("admin", "secret", "Mitchell Admin").start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private Login fill(String password) {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        login.<EditText>findViewById(R.id.edtServerURL).setText(server.getUrl());
        login.<EditText>findViewById(R.id.edtUsername).setText("admin");
        login.<EditText>findViewById(R.id.edtPassword).setText(password);
        login.findViewById(R.id.btnLogin).performClick();
        return login;
    }

    @Test
    public void newAccountSignsInAndOpensTheWebClient() {
        Login login = fill("secret");
        Intent next = waitFor(() -> shadowOf(login).getNextStartedActivity());
        assertEquals(WebViewActivity.class.getName(), next.getComponent().getClassName());
        OdooUser user = new OdooAccountManager(login).getActiveAccount();
        assertEquals("Mitchell Admin", user.name);
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, next).setup().get();
        assertEquals(server.getUrl() + "/web", shadowOf(web.<WebView>findViewById(R.id.webView)).getLastLoadedUrl());
        assertEquals("session_id=" + user.session_id, CookieManager.getInstance().getCookie(server.getUrl()));
    }
}

/*
 * Drives the Login screen under Robolectric against a new StubServer for each test. fill types a
 * server address, user name and password into the fields and clicks the login button. Because the
 * server's answers arrive on the paused main looper, each test then uses TestSupport.waitFor to
 * wait for an error text, a dialog, a started activity or a stored account. openWebClient checks
 * that the next screen is WebViewActivity and builds it from that intent, so the stored account,
 * the loaded page and the session cookie can be checked. The server field is the only state the
 * tests share; it is started before each test and stopped after it.
 */
package com.ixvevel.mobile;

import static com.ixvevel.mobile.TestSupport.signIn;
import static com.ixvevel.mobile.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.ixvevel.mobile.accounts.OdooAccountManager;
import com.ixvevel.mobile.accounts.OdooUser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private StubServer server;

    /**
     * A new server for each test keeps databases, redirects and TOTP secrets set by one test out
     * of the next. TestSupport.startServer registers one demo database and the admin and demo
     * users.
     */
    @Before
    public void startServer() throws Exception {
        server = TestSupport.startServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Returns right after the click, before the server's answer has been handled. Callers wait on
     * error(login), a dialog or the next started activity to see the outcome.
     */
    private Login fill(String password) {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        login.<EditText>findViewById(R.id.edtServerURL).setText(server.getUrl());
        login.<EditText>findViewById(R.id.edtUsername).setText("admin");
        login.<EditText>findViewById(R.id.edtPassword).setText(password);
        login.findViewById(R.id.btnLogin).performClick();
        return login;
    }

    /**
     * An empty error view becomes null, so waitFor, which returns only non-null values, keeps
     * polling until Login has written a message.
     */
    private static String error(Login login) {
        CharSequence text = login.<TextView>findViewById(R.id.txtError).getText();
        return text.length() == 0 ? null : text.toString();
    }

    private WebViewActivity openWebClient(Login login) {
        // getNextStartedActivity yields null until Login starts the next screen, so waitFor loops
        // until sign-in completes.
        Intent next = waitFor(() -> shadowOf(login).getNextStartedActivity());
        assertEquals(WebViewActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(WebViewActivity.class, next).setup().get();
    }

    @Test
    public void newAccountSignsInAndOpensTheWebClient() {
        WebViewActivity web = openWebClient(fill("secret"));
        OdooUser user = new OdooAccountManager(web).getActiveAccount();
        assertEquals("Mitchell Admin", user.name);
        assertNotEquals("false", user.avatar);
        assertEquals(server.getUrl() + "/web", shadowOf(web.<WebView>findViewById(R.id.webView)).getLastLoadedUrl());
        // The session id saved on the account must also be set as a cookie for the server address,
        // so the WebView opens already signed in.
        assertEquals("session_id=" + user.session_id, CookieManager.getInstance().getCookie(server.getUrl()));
    }

    @Test
    public void wrongPasswordAndEmptyFieldsAreRefused() {
        Login login = fill("wrong");
        // The refusal comes back asynchronously, so the message is awaited rather than read right
        // after the click.
        assertEquals(login.getString(R.string.invalid_username_password), waitFor(() -> error(login)));

        // An empty password is refused on the field itself, while the txtError view stays empty.
        login.<EditText>findViewById(R.id.edtPassword).setText("");
        login.findViewById(R.id.btnLogin).performClick();
        assertNotNull(login.<EditText>findViewById(R.id.edtPassword).getError());
        assertNull(error(login));
    }

    @Test
    public void httpsRedirectUpgradesTheAddress() {
        // The server answers with a redirect to https. Waiting on error(login) only lets the
        // attempt run to its end; the error text is not checked. Only the scheme of the
        // repository's root address must have changed.
        server.setRedirectToHttps(true);
        Login login = fill("secret");
        waitFor(() -> error(login));
        assertEquals(server.getUrl().replace("http:", "https:"), login.repository.getRootUri().toString());
    }

    /**
     * A second database makes Login show a chooser dialog. The tests expect position 1 to be the
     * database named second. The wrong password leaves the screen with that database chosen. The
     * password is then corrected, ready for the caller's next click.
     */
    private Login pickSecondDatabaseWithWrongPassword() {
        server.addDatabase("second");
        Login login = fill("wrong");
        AlertDialog dialog = waitFor(() -> (AlertDialog) ShadowDialog.getLatestDialog());
        dialog.getListView().performItemClick(null, 1, 1);
        assertEquals(login.getString(R.string.invalid_username_password), waitFor(() -> error(login)));
        login.<EditText>findViewById(R.id.edtPassword).setText("secret");
        return login;
    }

    @Test
    public void severalDatabasesAreOfferedAndTheChosenOneIsKept() {
        Login login = pickSecondDatabaseWithWrongPassword();
        // The second click must keep the chosen database. getActiveAccount gives null until an
        // account is active, so waitFor polls it.
        login.findViewById(R.id.btnLogin).performClick();
        OdooUser user = waitFor(() -> new OdooAccountManager(login).getActiveAccount());
        assertEquals("second", user.database);
    }

    @Test
    public void aCorrectedServerAddressIsCheckedAgain() throws Exception {
        // The other server has only the demo database. After the address field is pointed at it,
        // the new address must be checked again rather than keeping the earlier choice of second.
        Login login = pickSecondDatabaseWithWrongPassword();
        StubServer other = TestSupport.startServer();
        try {
            login.<EditText>findViewById(R.id.edtServerURL).setText(other.getUrl());
            login.findViewById(R.id.btnLogin).performClick();
            OdooUser user = waitFor(() -> new OdooAccountManager(login).getActiveAccount());
            assertEquals(other.getUrl(), user.host);
            assertEquals("demo", user.database);
        } finally {
            other.stop();
        }
    }

    @Test
    public void twoFactorSignInAsksForTheCode() {
        // A fixed secret lets the test compute valid codes with StubServer.totp at the current
        // time.
        byte[] secret = "12345678901234567890".getBytes();
        server.setTotpSecret("admin", secret);
        Login login = fill("secret");
        EditText code = login.findViewById(R.id.edtTotp);
        // The code field appears only after the password step succeeds for a user with a TOTP
        // secret. waitFor treats false as not ready yet.
        waitFor(() -> code.getVisibility() == View.VISIBLE);

        // Picks a code that differs from the valid one: 000000, or 111111 when 000000 happens to
        // be the current code. This way the first attempt always fails.
        code.setText("000000".equals(StubServer.totp(secret, System.currentTimeMillis())) ? "111111" : "000000");
        login.findViewById(R.id.btnLogin).performClick();
        assertEquals(login.getString(R.string.totp_try_fails), waitFor(() -> error(login)));

        // The valid code is computed again right before sending, so it matches the current time
        // step.
        code.setText(StubServer.totp(secret, System.currentTimeMillis()));
        login.findViewById(R.id.btnLogin).performClick();
        WebViewActivity web = openWebClient(login);
        assertEquals(2, new OdooAccountManager(web).getActiveAccount().id);
    }

    @Test
    public void expiredSessionSignsInAgain() {
        // signIn stores an active account. UserLoginActivity is then opened for that account name,
        // with record_action set, to renew its session.
        OdooUser user = signIn(server, "admin", "secret");
        Intent intent = new Intent().putExtra("user_name", user.getAccountName()).putExtra("record_action", true);
        // Assigning it to Login shows that UserLoginActivity is Login or a subclass of it, with
        // the same field and button ids.
        Login again = Robolectric.buildActivity(UserLoginActivity.class, intent).setup().get();
        again.<EditText>findViewById(R.id.edtPassword).setText("secret");
        again.findViewById(R.id.btnLogin).performClick();
        Intent next = waitFor(() -> shadowOf(again).getNextStartedActivity());
        assertEquals(WebViewActivity.class.getName(), next.getComponent().getClassName());
        // The record_action extra must survive the re-login and be passed on to WebViewActivity.
        assertEquals(true, next.getBooleanExtra("record_action", false));
        OdooUser renewed = new OdooAccountManager(again).getAccount(user.getAccountName());
        // A fresh sign-in must replace the stored session id on the same account.
        assertNotEquals(user.session_id, renewed.session_id);
    }
}

/*
 * Helpers shared by the Robolectric tests. call and answer work with the WebView's
 * WebPluginBridge: one makes a call, the other builds the JavaScript answer text to expect.
 * startServer sets up a StubServer with known users, and signIn leaves an active, stored account
 * on it.
 */
package com.ixvevel.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;

import com.ixvevel.mobile.accounts.OdooAccountManager;
import com.ixvevel.mobile.accounts.OdooUser;
import com.ixvevel.mobile.core.coupler.utils.WebPluginBridge;
import com.ixvevel.mobile.core.repositories.OdooAuthenticationRepository;

import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import stubs.StubServer;

/**
 * Waits for answers that arrive on the paused main looper, and signs accounts in to the server
 * stand-in as Login does.
 */
final class TestSupport {
    private TestSupport() {
    }

    static <T> T waitFor(Supplier<T> value) {
        // Uses a ten second limit.
        return waitFor(value, 10000);
    }

    /**
     * Each pass first runs everything queued on the main looper, then asks the supplier. Both null
     * and Boolean.FALSE count as not ready, so the supplier may return either an object or a
     * boolean condition. Passes are 20 ms apart, which leaves time for background threads to post
     * results. Once timeoutMillis has passed, an AssertionError fails the test.
     */
    static <T> T waitFor(Supplier<T> value, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            T result = value.get();
            if (result != null && !Boolean.FALSE.equals(result)) {
                return result;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new AssertionError("timed out");
    }

    /**
     * Makes the page's call through the bridge and returns the page's last answer, e.g.
     * {@code deviceBridgeAnswer("1", true, true);}.
     */
    static String call(WebViewActivity activity, String alias, String method, String args) {
        // The bridge is taken from the WebView's registered JavaScript interfaces and called
        // directly with callback id 1, the id answer() also uses. Idling the main looper lets the
        // bridge post its answer before it is read.
        android.webkit.WebView webView = activity.findViewById(R.id.webView);
        ((WebPluginBridge) shadowOf(webView).getJavascriptInterface(WebPluginBridge.ALIAS)).execute(alias, method, args, "1");
        shadowOf(Looper.getMainLooper()).idle();
        return lastAnswer(activity);
    }

    static String lastAnswer(WebViewActivity activity) {
        return shadowOf(activity.<android.webkit.WebView>findViewById(R.id.webView)).getLastEvaluatedJavascript();
    }

    /**
     * For example, answer(true, "{}") gives deviceBridgeAnswer("1", true, {}); with json inserted
     * as given.
     */
    static String answer(boolean success, String json) {
        return "deviceBridgeAnswer(\"1\", " + success + ", " + json + ");";
    }

    /**
     * Only one database, demo, is registered, so Login finds a single database and shows no
     * chooser.
     */
    static StubServer startServer() throws Exception {
        return new StubServer(0).addDatabase("demo").addUser("admin", "secret", "Mitchell Admin")
                .addUser("demo", "demo", "Marc Demo").start();
    }

    /**
     * Signs the user in through the repository, stores the account and makes it active.
     */
    static OdooUser signIn(StubServer server, String login, String password) {
        Context context = RuntimeEnvironment.getApplication();
        AtomicReference<OdooUser> user = new AtomicReference<>();
        // The repository answers through callbacks. On success the user goes into an
        // AtomicReference that waitFor can poll. The error callback throws an AssertionError. The
        // database is always demo.
        new OdooAuthenticationRepository(context, Uri.parse(server.getUrl()), null)
                .authenticate(login, password, "demo", user::set, error -> {
                    throw new AssertionError(error);
                });
        waitFor(user::get);
        OdooAccountManager manager = new OdooAccountManager(context);
        manager.createAccount(user.get());
        manager.makeActive(user.get());
        // The active account is read back from the manager, so callers get what was stored rather
        // than the repository's object.
        return manager.getActiveAccount();
    }
}

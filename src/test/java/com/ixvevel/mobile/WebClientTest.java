/*
 * Tests WebViewActivity's handling of the page for a signed-in admin account: navigation rules,
 * error screens, HTTP authentication, permission requests, back presses, intents that open
 * records, the manage-accounts button, printing and keyboard reports. Before each test an account
 * is signed in against a StubServer, and the activity is set up through an ActivityController. The
 * controller is kept so later intents can reach the same instance. Most tests call the
 * WebViewClient or WebChromeClient from the ShadowWebView directly with hand-built requests,
 * errors and responses. They then read the visible views, the last loaded address or JavaScript,
 * or the next started activity.
 */
package com.ixvevel.mobile;

import static com.ixvevel.mobile.TestSupport.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.PermissionRequest;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.core.view.WindowInsetsCompat;

import com.ixvevel.mobile.accounts.OdooAccountManager;
import com.ixvevel.mobile.accounts.OdooUser;
import com.ixvevel.mobile.accounts.manager.AllAccountsActivity;
import com.ixvevel.mobile.core.coupler.WebJSPolyfill;
import com.ixvevel.mobile.core.coupler.utils.OPrintDocumentAdapter;
import com.ixvevel.mobile.core.widgets.OdooWebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebClientTest.RecordingPrintManager.class)
public class WebClientTest {
    private StubServer server;
    private OdooUser user;
    private ActivityController<WebViewActivity> controller;
    private WebViewActivity activity;
    private OdooWebView webView;
    private WebViewClient client;

    /**
     * The system's print service is not run: print jobs are recorded.
     */
    @Implements(PrintManager.class)
    public static class RecordingPrintManager {
        /**
         * Static, so it is shared across tests; windowPrintStartsAPrintJob clears it before
         * counting.
         */
        static final List<PrintDocumentAdapter> jobs = new ArrayList<>();

        @Implementation
        protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
            jobs.add(adapter);
            // Returns null, so the code under test gets no PrintJob back.
            return null;
        }
    }

    @Before
    public void openWebClient() throws Exception {
        server = TestSupport.startServer();
        user = signIn(server, "admin", "secret");
        // The controller is kept so a test can pause, deliver a new intent and resume this same
        // activity.
        controller = Robolectric.buildActivity(WebViewActivity.class).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.webView);
        // Tests call this client directly instead of letting the WebView load pages.
        client = shadowOf(webView).getWebViewClient();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Builds a GET request that has a user gesture and is not a redirect; only the address and the
     * main-frame flag vary.
     */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(url);
            }

            public boolean isForMainFrame() {
                return mainFrame;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return true;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return new HashMap<>();
            }
        };
    }

    /**
     * true means the client took over the navigation and the WebView will not load the address
     * itself.
     */
    private boolean navigate(String url) {
        return client.shouldOverrideUrlLoading(webView, request(url, true));
    }

    private boolean errorShown() {
        return activity.findViewById(R.id.noConnectionContainer).getVisibility() == View.VISIBLE;
    }

    private String errorText() {
        return activity.<TextView>findViewById(R.id.error_description).getText().toString();
    }

    private ShadowWebView shadowWebView() {
        return shadowOf(webView);
    }

    @Test
    public void navigationRules() {
        // about:blank and the account's own /web pages stay in the WebView. A mailto address opens
        // a chooser. An outside https page goes to another app through an intent whose data is
        // that address.
        assertFalse(navigate("about:blank"));
        assertTrue(navigate("mailto:someone@example.com"));
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
        assertFalse(navigate(server.getUrl() + "/web#action=12"));
        assertTrue(navigate("https://example.com/page"));
        assertEquals("https://example.com/page", shadowOf(activity).getNextStartedActivity().getDataString());
        assertFalse(errorShown());

        // The database activation page is taken over and shown as an expired-database error, with
        // the retry button gone.
        assertTrue(navigate(server.getUrl() + "/_activate_your_database/demo"));
        assertTrue(errorShown());
        assertEquals(activity.getString(R.string.your_database_is_probably_expired), errorText());
        assertEquals(View.GONE, activity.findViewById(R.id.retryPageLoading).getVisibility());
    }

    @Test
    public void loginPageEndsTheSession() {
        // Reaching the server's login page must start UserLoginActivity for this account, finish
        // the activity and drop the session cookie. String.valueOf turns a missing cookie into the
        // text "null" so that contains can run.
        assertTrue(navigate(server.getUrl() + "/web/login?redirect=%2Fweb"));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(UserLoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(user.getAccountName(), next.getStringExtra("user_name"));
        assertTrue(activity.isFinishing());
        assertFalse(String.valueOf(CookieManager.getInstance().getCookie(server.getUrl())).contains(user.session_id));
    }

    @Test
    public void failedLoadShowsTheErrorCopiesItAndRetries() {
        // A timeout on the main /web request selects the connection_time_out message.
        client.onReceivedError(webView, request(server.getUrl() + "/web", true), new WebResourceError() {
            public int getErrorCode() {
                return WebViewClient.ERROR_TIMEOUT;
            }

            public CharSequence getDescription() {
                return "timed out";
            }
        });
        assertTrue(errorShown());
        assertEquals(activity.getString(R.string.connection_time_out), errorText());

        // Clicking the error icon copies error details, including the description, to the
        // clipboard.
        activity.findViewById(R.id.errorIcon).performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().contains("timed out"));

        // Loading about:blank first makes the retry visible: the retry must load the account's
        // /web address again and hide the error.
        webView.loadUrl("about:blank");
        activity.findViewById(R.id.retryPageLoading).performClick();
        assertFalse(errorShown());
        assertEquals(server.getUrl() + "/web", shadowWebView().getLastLoadedUrl());
    }

    @Test
    public void httpErrorsShowOnlyForTheAccountsPages() {
        WebResourceResponse response = new WebResourceResponse("text/html", "utf-8", 500, "Server Error",
                new HashMap<>(), new ByteArrayInputStream("boom".getBytes()));
        // A failing sub-resource on another host is ignored. Only a main-frame failure on the
        // account's server shows the error, and status 500 maps to internal_server_error_message.
        client.onReceivedHttpError(webView, request("https://cdn.example.com/web/x.js", false), response);
        assertFalse(errorShown());
        client.onReceivedHttpError(webView, request(server.getUrl() + "/web", true), response);
        assertTrue(errorShown());
        assertEquals(activity.getString(R.string.internal_server_error_message), errorText());
    }

    @Test
    public void httpAuthenticationUsesTheStoredCredentials() {
        // The handler records what it receives. Without stored credentials the request is
        // cancelled.
        String[] answer = new String[2];
        HttpAuthHandler handler = new HttpAuthHandler() {
            @Override
            public void proceed(String username, String password) {
                answer[0] = username;
                answer[1] = password;
            }

            @Override
            public void cancel() {
                answer[0] = "cancelled";
            }
        };
        client.onReceivedHttpAuthRequest(webView, handler, "127.0.0.1", "realm");
        assertEquals("cancelled", answer[0]);

        // The stored credentials are split at the first colon only, so proxy:pass:word gives user
        // proxy and password pass:word.
        user.http_user_credentials = "proxy:pass:word";
        new OdooAccountManager(activity).updateDetails(user);
        client.onReceivedHttpAuthRequest(webView, handler, "127.0.0.1", "realm");
        assertEquals("proxy", answer[0]);
        assertEquals("pass:word", answer[1]);
    }

    @Test
    public void pagePermissionRequestsOutsideAudioAndVideoAreDenied() {
        // An array cell lets the anonymous request report a denial back to the test.
        boolean[] denied = {false};
        shadowWebView().getWebChromeClient().onPermissionRequest(new PermissionRequest() {
            public Uri getOrigin() {
                return Uri.parse(server.getUrl());
            }

            public String[] getResources() {
                // MIDI sysex is neither audio nor video, so the request must be denied.
                return new String[]{PermissionRequest.RESOURCE_MIDI_SYSEX};
            }

            public void grant(String[] resources) {
            }

            public void deny() {
                denied[0] = true;
            }
        });
        assertTrue(denied[0]);
    }

    @Test
    public void backGoesBackOrToThePage() {
        // Three history entries plus canGoBack make the first back press call goBack once.
        for (String page : new String[]{"/web", "/web#action=1", "/web#action=2"}) {
            shadowWebView().pushEntryToHistory(server.getUrl() + page);
        }
        shadowWebView().setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowWebView().getGoBackInvocations());

        // Once the page handles back itself, the press sends a backbutton event into the page
        // instead, and the goBack count stays at 1.
        activity.setOverrideBackButton(true);
        activity.onBackPressed();
        assertEquals(1, shadowWebView().getGoBackInvocations());
        assertTrue(shadowWebView().getLastEvaluatedJavascript().contains("new Event('backbutton')"));
    }

    @Test
    public void notificationsShortcutsAndPromotionsOpenTheirPage() {
        // A record intent loads /web#id=<res_id>&model=<model>; res_id 7 and res.partner give
        // /web#id=7&model=res.partner.
        Intent record = new Intent().putExtra("record_action", true).putExtra("res_id", "7").putExtra("model", "res.partner");
        WebViewActivity opened = Robolectric.buildActivity(WebViewActivity.class, record).setup().get();
        assertEquals(server.getUrl() + "/web#id=7&model=res.partner",
                shadowOf(opened.<WebView>findViewById(R.id.webView)).getLastLoadedUrl());

        Intent channel = new Intent().putExtra("record_action", true).putExtra("res_id", "3").putExtra("model", "mail.channel");
        // Pausing, sending a new intent and resuming delivers the intent to the running activity.
        // For mail.channel the chat action opens with active_id set to the record id.
        controller.pause().newIntent(channel).resume();
        assertEquals(server.getUrl() + "/web#action=mail.mail_channel_action_client_chat&active_id=3",
                shadowWebView().getLastLoadedUrl());

        // A shortcut's address is loaded as given.
        controller.pause().newIntent(new Intent().putExtra("shortcut_redirect_url", server.getUrl() + "/web#action=5")).resume();
        assertEquals(server.getUrl() + "/web#action=5", shadowWebView().getLastLoadedUrl());

        // A promotion link is not loaded in the WebView. It is started as a separate activity with
        // the link as its data.
        Intent promo = new Intent().putExtra("link", "https://example.com/offer");
        WebViewActivity promoted = Robolectric.buildActivity(WebViewActivity.class, promo).setup().get();
        assertEquals("https://example.com/offer", shadowOf(promoted).getNextStartedActivity().getDataString());
    }

    @Test
    public void manageAccountsAppearsAfterTenSecondsOfLoading() throws InterruptedException {
        // Only the first activity's page never finishes. This second one is told its page
        // finished, and its button must stay hidden.
        WebViewActivity loaded = Robolectric.buildActivity(WebViewActivity.class).setup().get();
        WebView loadedView = loaded.findViewById(R.id.webView);
        shadowOf(loadedView).getWebViewClient().onPageFinished(loadedView, server.getUrl() + "/web");
        long finished = System.currentTimeMillis();
        View manage = activity.findViewById(R.id.btnManageAccounts);
        // The first activity's button must become visible within the 12 second limit.
        TestSupport.waitFor(() -> manage.getVisibility() == View.VISIBLE, 12000);
        // Sleeping until 10.5 s after the page finished, then running the looper, lets any ten
        // second timer of the second activity fire before its button is checked.
        Thread.sleep(Math.max(0, finished + 10500 - System.currentTimeMillis()));
        ShadowLooper.idleMainLooper();
        assertEquals(View.INVISIBLE, loaded.findViewById(R.id.btnManageAccounts).getVisibility());

        // The button that appeared opens AllAccountsActivity.
        manage.performClick();
        assertEquals(AllAccountsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void windowPrintStartsAPrintJob() {
        // A finished page is given JavaScript that sends page printing to the OdooDevicePolyfill
        // interface.
        client.onPageFinished(webView, server.getUrl() + "/web");
        assertTrue(shadowWebView().getLastEvaluatedJavascript().contains("OdooDevicePolyfill.print()"));
        // The list is static, so it is cleared here. Calling the polyfill's print directly must
        // then record exactly one job with an OPrintDocumentAdapter.
        RecordingPrintManager.jobs.clear();
        ((WebJSPolyfill) shadowWebView().getJavascriptInterface("OdooDevicePolyfill")).print();
        assertEquals(1, RecordingPrintManager.jobs.size());
        assertTrue(RecordingPrintManager.jobs.get(0) instanceof OPrintDocumentAdapter);
    }

    @Test
    public void keyboardShowingAndHidingIsReported() {
        List<Boolean> changes = new ArrayList<>();
        activity.setKeyboardVisibilityListener(changes::add);
        View content = activity.findViewById(android.R.id.content);
        // The keyboard is reported shown, shown again, then hidden. Only two reports must arrive,
        // so a repeated state is not reported again.
        for (boolean visible : new boolean[]{true, true, false}) {
            content.dispatchApplyWindowInsets(new WindowInsetsCompat.Builder()
                    .setVisible(WindowInsetsCompat.Type.ime(), visible).build().toWindowInsets());
        }
        assertEquals(List.of(true, false), changes);
    }
}

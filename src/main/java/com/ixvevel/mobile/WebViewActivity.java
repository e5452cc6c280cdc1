/*
 * Hosts the web client of the resolved account in an OdooWebView. onCreate reads the intent
 * bundle, resolves and activates the account, injects its session, wires the progress and error
 * views and loads the host's "web" page. onNewIntent and onResume reload the page for notification
 * records or shortcut URLs carried in the bundle. The WebViewClient handles navigation four ways:
 * known host paths stay in the view, other http links open in a Custom Tab, non-http schemes go to
 * other apps, and login or database paths go to UserLoginActivity. Failed loads switch to an error
 * panel whose retry reloads the default page. The fields extra, previousUrlLoaded, hasError and
 * timer are shared by these paths.
 */
package com.ixvevel.mobile;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Range;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.browser.customtabs.CustomTabColorSchemeParams;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.ContextCompat;

import com.ixvevel.mobile.accounts.OdooAccountManager;
import com.ixvevel.mobile.accounts.OdooUser;
import com.ixvevel.mobile.accounts.manager.AllAccountsActivity;
import com.ixvevel.mobile.core.OdooAppCompatActivity;
import com.ixvevel.mobile.core.utils.ActivityResultIntentListener;
import com.ixvevel.mobile.core.utils.ActivityResultListener;
import com.ixvevel.mobile.core.utils.AttachmentManager;
import com.ixvevel.mobile.core.utils.DeviceFileManager;
import com.ixvevel.mobile.core.utils.NetworkUtilsKt;
import com.ixvevel.mobile.core.utils.OControlUtils;
import com.ixvevel.mobile.core.utils.OTextUtils;
import com.ixvevel.mobile.core.utils.OnKeyboardVisibilityListener;
import com.ixvevel.mobile.core.utils.UriKt;
import com.ixvevel.mobile.core.utils.UserSession;
import com.ixvevel.mobile.core.widgets.OdooWebChromeClient;
import com.ixvevel.mobile.core.widgets.OdooWebView;
import com.ixvevel.mobile.plugins.fcm.utils.DeleteNotificationReceiver;

import java.net.HttpURLConnection;
import java.util.Locale;
import java.util.Scanner;
import java.util.Timer;
import java.util.TimerTask;

import static java.lang.String.format;

public class WebViewActivity extends OdooAppCompatActivity implements View.OnClickListener,
        ActivityResultIntentListener, OnKeyboardVisibilityListener {

    private static final String TAG = WebViewActivity.class.getCanonicalName();
    /**
     * Bundle of the current intent, replaced in onNewIntent. Keys read here are ocn_token, link,
     * record_action, model, res_id, action, message_cache_key and shortcut_redirect_url.
     */
    private Bundle extra = new Bundle();
    private OdooWebView odooWebView;
    private UserSession userSession;
    private ProgressBar progressBar;
    /**
     * Pending task that reveals the manage-accounts button after a long load. It is cancelled when
     * progress is hidden or the activity pauses.
     */
    private Timer timer;
    private ActivityResultListener mActivityResultListener;
    private OdooAccountManager odooAccountManager;
    /**
     * Kept with errorReason so onNewIntent can show the same error panel again.
     */
    private boolean hasError = false;
    private ConnectionFailReason errorReason = ConnectionFailReason.INTERNAL_SERVER_ERROR;
    /**
     * While true, back presses become a 'backbutton' DOM event for the page instead of WebView
     * navigation.
     */
    private boolean overrideBackButton = false;
    private AttachmentManager attachmentManager = new AttachmentManager();
    private DeviceFileManager deviceFileManager;
    /**
     * True when the bundle's account differs from the account active before it. getWebClientURL
     * then adds a timestamp query, so the URL differs from previousUrlLoaded and loadPage does not
     * skip it.
     */
    private boolean userChanged = false;
    /**
     * Cleared at the end of onCreate. onNewIntent loads the default page only if onCreate returned
     * before reaching that point.
     */
    private boolean isFirstRun = true;
    /**
     * Last URL passed to loadUrl; loadPage skips a request for the same URL, and retry clears it.
     */
    private String previousUrlLoaded = null;

    @Override
    public void onKeyboardVisibilityChanged(boolean keyboardVisible) {
        // Keeps the attachment snackbar in step with the current URL when the keyboard shows or
        // hides, as doUpdateVisitedHistory does for navigation.
        if (attachmentManager.hasSnackbar() && attachmentManager.hasPendingAttachments())
            attachmentManager.doUpdateVisitedHistory(odooWebView, odooWebView.getUrl());
    }

    /**
     * Selects the message and icon in toggleErrorStatus; NONE is used when the panel is cleared.
     */
    private enum ConnectionFailReason {
        DATABASE_EXPIRED, INTERNAL_SERVER_ERROR, SERVER_ERROR, TIME_OUT, NONE,
    }

    private OdooUser initOdooUser() {
        // Read before getOdooUser, because getOdooUser can make the bundle's account active; this
        // way userChanged compares against the previous account.
        OdooUser odooUserActive = odooAccountManager.getActiveAccount();
        OdooUser extraUser = getOdooUser();
        userChanged = extraUser != null && !extraUser.isSameAccount(odooUserActive);
        // With no account the activity hands over to AllAccountsActivity if any account is stored,
        // or to Login otherwise, and finishes. A null return tells callers to stop.
        if (extraUser == null) {
            startActivity(
                    getActivityIntent(
                            odooAccountManager.hasAnyAccount() ? AllAccountsActivity.class : Login.class
                    )
            );
            finish();
            return null;
        }
        userSession = extraUser.getSession(this);
        userSession.injectSession();
        return extraUser;
    }

    /**
     * An account found by the bundle's ocn_token becomes the active account. Without a token or a
     * match, the active account is returned, which may be null. URL checks call this repeatedly,
     * so makeActive can run many times.
     */
    private OdooUser getOdooUser() {
        OdooUser odooUser = null;
        if (extra != null && extra.containsKey("ocn_token")) {
            odooUser = odooAccountManager.getAccountByOCNToken(extra.getString("ocn_token"));
        }
        if (odooUser == null) {
            odooUser = odooAccountManager.getActiveAccount();
        } else {
            odooAccountManager.makeActive(odooUser);
        }
        return odooUser;
    }

    private void initProgress() {
        progressBar = findViewById(R.id.progressBar);
        // A determinate bar from 0 to 100. OdooWebChromeClient receives this bar, so this method
        // must run before initWebView.
        progressBar.setIndeterminate(false);
        progressBar.setMax(100);
        progressBar.setProgress(0);
    }

    private void initWebView() {
        odooWebView = findViewById(R.id.webView);
        odooWebView.setActivity(this);
        // getWebChromeClient passes odooWebView and progressBar, so both must already be assigned
        // at this point.
        odooWebView.setWebChromeClient(getWebChromeClient());
        odooWebView.setWebViewClient(getWebViewClient());
    }

    private WebViewClient getWebViewClient() {
        return new WebViewClient() {
            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                OdooUser extraUser = getOdooUser();
                // The challenge is answered with the account's stored credentials; without them
                // the request is cancelled.
                if (extraUser != null && !OTextUtils.isNull(extraUser.http_user_credentials)) {
                    // the password itself may contain ':'
                    String[] credentials = extraUser.http_user_credentials.split(":", 2);
                    // For example, "admin:p:w" gives user "admin" and password "p:w".
                    handler.proceed(credentials[0], credentials[1]);

                } else {
                    handler.cancel();
                }
            }

            // Returning true stops the WebView from loading the URL. about: URLs load in place,
            // and non-http schemes go to a chooser. With an account and a URL that is not a login,
            // logout or database page, local paths load; other links open in a Custom Tab unless
            // the database is expired. All remaining cases end the session and open the login
            // screen.
            private boolean shouldOverrideURL(String url) {
                Uri uri = Uri.parse(url);
                if (UriKt.isAboutScheme(uri)) {
                    return false;
                }
                if (!UriKt.isHttpProtocol(uri)) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(Intent.createChooser(intent, null));
                    return true;
                }

                OdooUser extraUser = getOdooUser();
                if (extraUser != null && !isNotAuthenticatedURL(uri)) {
                    if (isLocalURL(url)) return false;
                    // Both expiry checks show the error panel. Only isExpiredOdooShDatabase URLs
                    // stop here; URLs matched by isExpiredSaasDatabase still open in a Custom Tab.
                    boolean isExpiredOdooSh = UriKt.isExpiredOdooShDatabase(uri);
                    if (UriKt.isExpiredSaasDatabase(uri, extraUser) || isExpiredOdooSh) {
                        toggleErrorStatus(true, ConnectionFailReason.DATABASE_EXPIRED, null);
                    }
                    if (isExpiredOdooSh) return true;
                    openCustomTabsIntent(uri);
                    return true;
                }
                // userSession is set only when initOdooUser found an account, hence the null
                // check.
                if (userSession != null) {
                    userSession.removeSession();
                }
                Intent intent = new Intent(WebViewActivity.this, UserLoginActivity.class);
                // The login screen gets the same bundle, so notification or shortcut data
                // survives; the account name is added when known.
                intent.putExtras(WebViewActivity.this.extra);
                if (extraUser != null) {
                    intent.putExtra("user_name", extraUser.getAccountName());
                }
                startActivity(intent);
                finish();
                return true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return shouldOverrideURL(request.getUrl().toString());
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Each page load replaces the window object, so the print override is reinstalled
                // after every finished page.
                polyfillWindowPrint(view);
                toggleProgress(false);
                // Shows the snackbar once per set of pending attachments; hasSnackbar prevents a
                // second one.
                if (!attachmentManager.hasSnackbar() && attachmentManager.hasPendingAttachments())
                    attachmentManager.showSnackbar(view);
                attachmentManager.updateAvailableApps(userSession, odooWebView);
            }

            @Override
            public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
                // Also fires for in-page history changes without a full load, so the attachment
                // snackbar follows the URL.
                super.doUpdateVisitedHistory(view, url, isReload);
                if (attachmentManager.hasSnackbar() && attachmentManager.hasPendingAttachments())
                    attachmentManager.doUpdateVisitedHistory(view, url);
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                String failingUrl = String.valueOf(request.getUrl());
                if (!isLocalURL(failingUrl)) {
                    return;
                }
                // 4xx status codes of sub-resources are left to Odoo
                Range<Integer> odooErrorCodes = Range.create(HttpURLConnection.HTTP_BAD_REQUEST,
                        HttpURLConnection.HTTP_INTERNAL_ERROR - 1);
                if (odooErrorCodes.contains(errorResponse.getStatusCode()) && !request.isForMainFrame()) {
                    return;
                }

                // Hosts behind HTTP authentication never raise the panel here. isLocalURL returned
                // true, which already means getOdooUser found an account.
                if (!OTextUtils.isNull(getOdooUser().http_user_credentials)) {
                    return;
                }
                String errorMessage = getErrorMessage(failingUrl, errorResponse);
                Log.e(TAG, errorMessage);
                toggleErrorStatus(
                        true,
                        ConnectionFailReason.INTERNAL_SERVER_ERROR,
                        /* debugInfo*/ errorMessage
                );
            }

            /**
             * Get the error message from the web response body.
             *
             * @param failingUrl    The URL that failed.
             * @param errorResponse The error response.
             */
            private String getErrorMessage(String failingUrl, WebResourceResponse errorResponse) {
                // For example: "Url: <failing url> - Status Code: 500 - Internal Server Error",
                // followed by CRLF and the body when one exists.
                String errorMessage = String.format(
                        Locale.getDefault(), "Url: %s - Status Code: %d - %s",
                        failingUrl,
                        errorResponse.getStatusCode(),
                        errorResponse.getReasonPhrase()
                );
                if (errorResponse.getData() == null) {
                    return errorMessage;
                }
                try (Scanner s = new Scanner(errorResponse.getData())) {
                    // The "\\A" delimiter matches only at the start of input, so next() returns
                    // the whole stream as one token; an empty stream yields "". try-with-resources
                    // closes the Scanner and its stream.
                    String errorResponseData = s.useDelimiter("\\A").hasNext() ? s.next() : "";
                    return errorMessage + "\r\n" + errorResponseData;
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Covers network-level failures, not HTTP statuses; the code is one of
                // WebViewClient's ERROR_* constants.
                final int errorCode = error.getErrorCode();
                final String failingUrl = String.valueOf(request.getUrl());
                String errorDebugInfo = String.format(
                        Locale.getDefault(),
                        "Url: %s - Status Code: %d - %s",
                        failingUrl, errorCode, error.getDescription()
                );
                handleWebErrors(errorCode, failingUrl, errorDebugInfo);
            }

            /**
             * Shows the error screen for failed loads of the web client.
             *
             * @param errorCode      The web request error code.
             * @param failingUrl     The failing URL.
             * @param errorDebugInfo The error debug info the user can copy.
             */
            private void handleWebErrors(int errorCode, String failingUrl, String errorDebugInfo) {
                // show server error message for `/web` urls
                if ("web".equals(Uri.parse(failingUrl).getLastPathSegment())) {
                    // TIME_OUT shows the wifi-off icon. SERVER_ERROR chooses its message and icon
                    // from the current network state.
                    if (errorCode == ERROR_TIMEOUT) {
                        toggleErrorStatus(true, ConnectionFailReason.TIME_OUT, /* debugInfo*/ errorDebugInfo);
                    } else if (errorCode == ERROR_CONNECT || errorCode == ERROR_HOST_LOOKUP || errorCode == ERROR_UNKNOWN) {
                        toggleErrorStatus(true, ConnectionFailReason.SERVER_ERROR, /* debugInfo*/ errorDebugInfo);
                    }
                }
            }
        };
    }

    private OdooWebChromeClient getWebChromeClient() {
        return new OdooWebChromeClient(odooWebView, progressBar) {
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                             FileChooserParams fileChooserParams) {
                // pending shared attachments are offered instead of the device file chooser
                if (attachmentManager.hasSnackbar() && attachmentManager.hasPendingAttachments()) {
                    // The file chooser is answered with the attachments shared into the app
                    // instead of opening the device picker.
                    attachmentManager.handleFileChooser(webView, filePathCallback);
                } else {
                    deviceFileManager.openFileTypeChooser(WebViewActivity.this, filePathCallback);
                }
                // Returning true tells WebView that the callback will be answered by whichever
                // manager received it.
                return true;
            }
        };
    }

    /**
     * Local means the same host (ignoring case), the same port and one of the listed path
     * prefixes. An account host without a port has port -1, so a URL with an explicit :443 is not
     * local. The regex must match the whole path: "/my", "/my/" and "/shop/my" pass, "/my/orders"
     * does not. Being a prefix check, "/web" also accepts "/website".
     */
    private boolean isLocalURL(String url) {
        Uri parsedUrl = Uri.parse(url);
        OdooUser extraUser = getOdooUser();
        if (extraUser == null) {
            return false;
        }
        Uri odooHost = Uri.parse(extraUser.host);

        boolean isLocal = OTextUtils.emptyIfNull(parsedUrl.getHost()).equalsIgnoreCase(odooHost.getHost())
                && parsedUrl.getPort() == odooHost.getPort();
        if (isLocal) {
            String path = OTextUtils.emptyIfNull(parsedUrl.getPath());
            isLocal = (path.startsWith("/web")) || path.startsWith("/odoo") || path.matches("^/(?:my|[^/]+/my)/?") || path.startsWith("/pos") || path.startsWith("/mail") || path.startsWith("/document");
        }
        return isLocal;
    }

    /**
     * Like isLocalURL but for any path on an http host; onResume uses it to accept shortcut URLs.
     */
    private boolean isOdooHostURL(String url) {
        if (url == null) {
            return false;
        }
        OdooUser extraUser = getOdooUser();
        if (extraUser == null) {
            return false;
        }
        Uri parsedUrl = Uri.parse(url);
        if (!UriKt.isHttpProtocol(parsedUrl)) {
            return false;
        }
        Uri odooHost = Uri.parse(extraUser.host);
        return OTextUtils.emptyIfNull(parsedUrl.getHost()).equalsIgnoreCase(odooHost.getHost())
                && parsedUrl.getPort() == odooHost.getPort();
    }

    private boolean isNotAuthenticatedURL(Uri url) {
        String path = OTextUtils.emptyIfNull(url.getPath());
        // contains, not startsWith, so "/x/web/login" also counts; the other paths are prefix or
        // exact matches.
        if (path.contains("/web/login")) return true;
        if (path.startsWith("/web/session/logout")) return true;
        if (path.equals("/web/database/selector")) return true;
        return path.equals("/web/database/manager");
    }

    private void polyfillWindowPrint(WebView view) {
        String script = "(function (window){ " +
                "window.print = function () { " +
                "OdooDevicePolyfill.print(); " +
                "} " +
                "})(window);";
        // The page's print calls OdooDevicePolyfill.print(), a name that must be exposed to the
        // page's JavaScript. The script's result is discarded.
        view.evaluateJavascript(script, null);
    }


    private void checkForPromoRedirect() {
        if (extra.containsKey("link")) {
            // Opens alongside the web view load, not instead of it.
            openCustomTabsIntent(Uri.parse(extra.getString("link")));
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Attachments are taken from the new intent before the bundle is replaced.
        attachmentManager.handleIncomingAttachments(intent);
        extra = getDataBundle(intent);
        // Also cancels any timer still running from an earlier load.
        toggleProgress(false);
        if (hasError) {
            toggleErrorStatus(true, errorReason, null);
        }
        // Re-resolves the account for the new bundle; on null the activity has already finished.
        if (initOdooUser() == null) {
            return;
        }
        // Files shared to the open page are offered at once, as onPageFinished does at a cold start.
        if (!attachmentManager.hasSnackbar() && attachmentManager.hasPendingAttachments())
            attachmentManager.showSnackbar(odooWebView);
        // Record and shortcut URLs are loaded in onResume, which Android runs after onNewIntent;
        // they are not loaded here.
        boolean isNewRecord = hasRecordAction() || hasShortcutRedirectURL();
        if (!isNewRecord && isFirstRun) {
            loadPage(null);
        }
    }

    private boolean hasRecordAction() {
        return extra.containsKey("record_action");
    }

    /**
     * Literally load page based on the given URL
     * or fallback to odoo's web default url if `newUrlToGo` is null
     *
     * @param newUrlToGo The URL to load
     */
    private void loadPage(String newUrlToGo) {
        if (newUrlToGo == null) {
            newUrlToGo = getWebClientURL(null, userChanged);
        }
        Log.d(TAG, format("loadPage with %s", newUrlToGo));
        // For example, a repeated shortcut to the same URL is skipped. A changed account gets a
        // timestamped URL and always passes this check.
        if (previousUrlLoaded != null && TextUtils.equals(newUrlToGo, previousUrlLoaded)) {
            Log.d(TAG, "loadPage cancelled to avoid reload");
            return;
        }
        previousUrlLoaded = newUrlToGo;
        // Dialogs left open from the previous page are closed before the new load.
        dismissAllDialog();
        odooWebView.loadUrl(newUrlToGo);
    }

    /**
     * Clears cached notification messages, then builds the client fragment. For example, model
     * "res.partner" with res_id "7" gives "id=7&model=res.partner". mail.channel uses the bundle's
     * action or the chat default, with active_id. A res_id of "false" returns null, and loadPage
     * then falls back to the default page.
     */
    private String extractURLFromNotification() {
        String context = "";
        DeleteNotificationReceiver.removeRecentMessages(this, extra.getString("message_cache_key"));
        String model = extra.getString("model");
        if (!"mail.channel".equals(model)) {
            String id = extra.getString("res_id");
            if (!"false".equals(id)) {
                context = format("id=%s&model=%s", id, model);
            } else {
                return null;
            }
        } else {
            String action = extra.getString("action", "mail.mail_channel_action_client_chat");
            context = format("action=%s&active_id=%s", action, extra.getString("res_id"));
        }
        return getWebClientURL(context, userChanged);
    }

    /**
     * Builds "web", then "?<millis>=0" when forceReload is set, then "#context" when context is
     * non-empty; the result is appended to the account host. It returns null when no account
     * resolves.
     */
    private String getWebClientURL(String context, boolean forceReload) {
        String page = "web";
        if (forceReload) {
            page += "?" + System.currentTimeMillis() + "=0";
        }
        context = OTextUtils.emptyIfNull(context);
        if (!TextUtils.isEmpty(context)) {
            page += "#" + context;
        }
        OdooUser extraUser = getOdooUser();
        if (extraUser == null) {
            return null;
        }
        Uri odooHost = Uri.parse(extraUser.host);
        return Uri.withAppendedPath(odooHost, page).toString();
    }

    @Override
    public void onBackPressed() {
        // currentIndex > 1 means there are two earlier entries. With pages A, B and C at index 2,
        // back goes to B; at B (index 1), back falls to the activity's default, so the first entry
        // is never revisited.
        WebBackForwardList history = odooWebView.copyBackForwardList();

        if (overrideBackButton) {
            odooWebView.runJavaScript("(function () { document.dispatchEvent(new Event('backbutton')); })();",
                    null);
        } else if (history.getCurrentIndex() > 1 && odooWebView.canGoBack()) {
            odooWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    public void setOverrideBackButton(boolean overrideBackButton) {
        this.overrideBackButton = overrideBackButton;
    }


    /**
     * Stores the state and toggles progress to the opposite of the panel, then picks the message
     * and icon: the cloud-off icon for expiry and server faults, wifi-off for timeouts and no
     * network. For example, SERVER_ERROR while online shows cloud-off with "unable to connect";
     * offline it shows wifi-off with the no-internet message.
     */
    private void toggleErrorStatus(boolean toggle, ConnectionFailReason errorReason, String debugInfo) {
        String messageStr = "";
        hasError = toggle;
        this.errorReason = errorReason;
        boolean cloud_off = true;
        if (toggle) {
            toggleProgress(false);
        } else {
            toggleProgress(true);
        }
        switch (errorReason) {
            case DATABASE_EXPIRED:
                messageStr = getString(R.string.your_database_is_probably_expired);
                cloud_off = true;
                break;
            case INTERNAL_SERVER_ERROR:
                messageStr = getString(R.string.internal_server_error_message);
                cloud_off = true;
                break;
            case SERVER_ERROR:
                if (NetworkUtilsKt.isNetworkAvailable(getApplicationContext())) {
                    messageStr = getString(R.string.unable_to_connect_with_your_server_status);
                } else {
                    messageStr = getString(R.string.no_internet_connection_status_message);
                    cloud_off = false;
                }
                break;
            case TIME_OUT:
                messageStr = getString(R.string.connection_time_out);
                cloud_off = false;
                break;
            default:
                cloud_off = false;
                break;
        }
        LinearLayout errorLayout = findViewById(R.id.noConnectionContainer);
        errorLayout.setVisibility(toggle ? View.VISIBLE : View.GONE);
        if (toggle) {
            View errorIcon = findViewById(R.id.errorIcon);
            OControlUtils.setImage(errorIcon, cloud_off ? R.drawable.ic_action_cloud_off : R.drawable.ic_action_wifi_off);
            // The listener is replaced on each call, so it copies the latest debugInfo. An empty
            // value copies nothing.
            errorIcon.setOnClickListener(v -> {
                // copy debugInfo to clipboard
                if (!OTextUtils.emptyIfNull(debugInfo).isEmpty()) {
                    ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                    if (cm != null) {
                        cm.setPrimaryClip(ClipData.newPlainText("odoo_error_debug", debugInfo));
                        Toast.makeText(getBaseContext(),
                                R.string.information_copied_clipboard, Toast.LENGTH_SHORT).show();
                    }
                }
            });
            OControlUtils.setText(findViewById(R.id.error_label), getString(R.string.whoops));
            OControlUtils.setText(findViewById(R.id.error_description), messageStr);
            View btnReload = errorLayout.findViewById(R.id.retryPageLoading);
            // The retry button is hidden only for DATABASE_EXPIRED.
            btnReload.setVisibility(errorReason == ConnectionFailReason.DATABASE_EXPIRED ? View.GONE : View.VISIBLE);
            btnReload.setOnClickListener(v -> {
                // Retry clears the error, shows progress and loads the default page again, even
                // when it is the page that failed.
                toggleErrorStatus(false, ConnectionFailReason.NONE, null);
                toggleProgress(true);
                // Without this, loadPage would return early, because the default URL equals the
                // last one loaded.
                previousUrlLoaded = null;
                loadPage(null);
            });
        }
    }

    /**
     * The manage-accounts button appears only once loading has lasted 10000 ms (ten seconds).
     * INVISIBLE keeps its layout space when hidden.
     */
    private void toggleProgress(boolean toggle) {
        findViewById(R.id.progressLayout).setVisibility(toggle ? View.VISIBLE : View.GONE);
        View btn_manage_account = findViewById(R.id.btnManageAccounts);
        if (toggle) {
            TimerTask mTask = new TimerTask() {
                @Override
                public void run() {
                    // Timer tasks run on a background thread, so view changes are posted to the UI
                    // thread.
                    runOnUiThread(() -> {
                        btn_manage_account.setVisibility(View.VISIBLE);
                        btn_manage_account.setOnClickListener(WebViewActivity.this);
                    });
                }
            };
            // A timer still pending from an earlier call is replaced, so only one is left to cancel.
            if (timer != null) {
                timer.cancel();
            }
            timer = new Timer();
            timer.schedule(mTask, 10000);
        } else {
            if (timer != null) {
                timer.cancel();
            }
            btn_manage_account.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        // Both buttons open AllAccountsActivity; only switchAccount waits for a result under
        // request code 1001.
        Intent intent = getActivityIntent(AllAccountsActivity.class);
        switch (v.getId()) {
            case R.id.btnManageAccounts:
                startActivity(intent);
                break;
            case R.id.switchAccount:
                startActivityForResult(intent, 1001);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result goes to deviceFileManager and then to any registered listener, before the
        // account-switch check.
        deviceFileManager.handleResult(requestCode, resultCode, data);
        if (mActivityResultListener != null) {
            mActivityResultListener.onGetActivityResult(requestCode, resultCode, data);
        }
        if (resultCode == RESULT_OK && requestCode == 1001) {
            // leave this screen if no usable account is left after switching
            if (!odooAccountManager.hasAnyAccount()) {
                startActivity(getActivityIntent(Login.class));
                finish();
                return;
            }
            if (odooAccountManager.getActiveAccount() == null) {
                startActivity(getActivityIntent(AllAccountsActivity.class));
                finish();
            }
        }
    }

    @Override
    public void setActivityResultListener(ActivityResultListener activityResultListener) {
        mActivityResultListener = activityResultListener;
    }

    @Override
    public void openActivityForResult(Intent intent, int code) {
        startActivityForResult(intent, code);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A record action takes precedence over a shortcut. A shortcut URL not on the account's
        // host falls back to the default page.
        if (hasRecordAction()) {
            loadPage(extractURLFromNotification());
        } else if (hasShortcutRedirectURL()) {
            String shortcutUrl = extra.getString("shortcut_redirect_url");
            loadPage(isOdooHostURL(shortcutUrl) ? shortcutUrl : null);
        }
    }

    private boolean hasShortcutRedirectURL() {
        return extra.containsKey("shortcut_redirect_url");
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the button reveal while paused; the next toggleProgress(true) schedules a new one.
        if (timer != null) {
            timer.cancel();
        }
    }

    /**
     * Opens the URL in a Custom Tab with the primary toolbar colour. Without a browser, a
     * non-cancelable dialog shows the URL.
     */
    private void openCustomTabsIntent(Uri url) {
        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
        builder.setDefaultColorSchemeParams(
                new CustomTabColorSchemeParams.Builder()
                        .setToolbarColor(ContextCompat.getColor(this, R.color.colorPrimary))
                        .build()
        );
        try {
            CustomTabsIntent customTabsIntent = builder.build();
            customTabsIntent.launchUrl(this, url);
        } catch (ActivityNotFoundException e) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.unable_to_open_link)
                    .setMessage(getString(R.string.you_need_to_install_a_web_browser, url))
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok, (dialog1, which) -> dialog1.cancel())
                    .create()
                    .show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        // The bundle must be read before initOdooUser, which looks up ocn_token in it.
        extra = getDataBundle();
        odooAccountManager = new OdooAccountManager(this);
        deviceFileManager = new DeviceFileManager(this);
        // Stops if no account resolves, since the activity is already finishing.
        if (initOdooUser() == null) {
            return;
        }
        initProgress();
        findViewById(R.id.switchAccount).setOnClickListener(this);
        toggleProgress(true);
        // Hides the panel; its call to toggleProgress(true) replaces the timer scheduled just
        // above.
        toggleErrorStatus(false, ConnectionFailReason.NONE, null);
        initWebView();
        loadPage(null);
        checkForPromoRedirect();
        attachmentManager.handleIncomingAttachments(getIntent());
        // From here on, onNewIntent no longer loads the default page itself.
        isFirstRun = false;
        setKeyboardVisibilityListener(this);
    }
}

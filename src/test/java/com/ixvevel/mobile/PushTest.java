/*
 * Tests the push path: FCMListenerService turning incoming data messages into notifications, the
 * page's fcm bridge calls that store tokens, and syncing accounts with a PushServer. Before each
 * test an admin account is signed in against a StubServer, given ocn and fcm tokens and saved. A
 * PushServer is started on the port read from the ocn_server_url resource. The service is built
 * once for each test and is handed RemoteMessage objects directly. Afterwards the tests check
 * notification contents, SharedPreferences entries and the sync bodies PushServer received.
 */
package com.ixvevel.mobile;

import static com.ixvevel.mobile.TestSupport.answer;
import static com.ixvevel.mobile.TestSupport.call;
import static com.ixvevel.mobile.TestSupport.signIn;
import static com.ixvevel.mobile.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.webkit.WebView;

import androidx.preference.PreferenceManager;

import com.google.firebase.messaging.RemoteMessage;
import com.ixvevel.mobile.accounts.OdooAccountManager;
import com.ixvevel.mobile.accounts.OdooUser;
import com.ixvevel.mobile.core.utils.NotificationUtils;
import com.ixvevel.mobile.plugins.fcm.utils.DeleteNotificationReceiver;
import com.ixvevel.mobile.plugins.fcm.utils.FCMListenerService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

import stubs.PushServer;
import stubs.StubServer;

@RunWith(AppStartRunner.class)
public class PushTest {
    private StubServer server;
    private PushServer pushServer;
    private OdooUser user;
    private Context context;
    private FCMListenerService service;

    @Before
    public void signInWithToken() throws Exception {
        context = RuntimeEnvironment.getApplication();
        server = TestSupport.startServer();
        // The port comes from the app's own push address, so requests the app sends there land on
        // this PushServer.
        pushServer = new PushServer(Uri.parse(context.getString(R.string.ocn_server_url)).getPort()).start();
        user = signIn(server, "admin", "secret");
        // Messages carrying ocn-1 are matched to this account. fcm-old is the value later reported
        // as the previous FCM token.
        user.ocn_token = "ocn-1";
        user.fcm_token = "fcm-old";
        new OdooAccountManager(context).updateDetails(user);
        service = Robolectric.buildService(FCMListenerService.class).create().get();
    }

    @After
    public void stopServers() {
        server.stop();
        pushServer.stop();
    }

    /**
     * Builds a data message from alternating keys and values; for example ("res_id", "7") puts
     * res_id=7. An odd count throws on pairs[i + 1]. Each message also carries the same
     * notification title and body.
     */
    private static RemoteMessage message(String... pairs) {
        Map<String, String> data = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            data.put(pairs[i], pairs[i + 1]);
        }
        return new RemoteMessage(data, new RemoteMessage.Notification("Azure Interior", "Hello"));
    }

    @Test
    public void tokensAreStoredAndGivenToThePage() throws Exception {
        shadowOf((Application) context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class).setup().get();
        // Bridge answers are read back as the JavaScript last evaluated in the WebView, in the
        // form that answer() builds.
        assertEquals(answer(true, "{}"), call(web, "fcm", "setOCNToken", "{\"ocn_token\":\"ocn-2\"}"));
        assertEquals("ocn-2", new OdooAccountManager(context).getActiveAccount().ocn_token);
        // An empty argument object gives a false answer carrying an error text.
        assertEquals(answer(false, "\"No valid parameter found\""), call(web, "fcm", "setOCNToken", "{}"));

        // getFCMKey stores a token on the active account and answers with a JSON object. The
        // object is cut out of the deviceBridgeAnswer text between its first '{' and its last '}'.
        String answer = call(web, "fcm", "getFCMKey", "{\"project_id\":\"123456\",\"inbox_action\":42}");
        String token = new OdooAccountManager(context).getActiveAccount().fcm_token;
        JSONObject data = new JSONObject(answer.substring(answer.indexOf('{'), answer.lastIndexOf('}') + 1));
        assertEquals(token, data.getString("subscription_id"));
        // subscription_id carries the token now stored, and the token set before the call is
        // reported as the old one.
        assertEquals("fcm-old", data.getString("fcm_token_old"));
        assertTrue(data.has("device_name"));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The token is also kept under a key built from project_id. inbox_action is kept under a
        // key built from the account name.
        assertEquals(token, prefs.getString("firebase_sender_id_123456", null));
        assertEquals(42, prefs.getInt(user.getAccountName() + "_discuss_action_id", 0));
    }

    @Test
    public void recordMessagesBecomeOneNotificationThatOpensTheRecord() {
        // Two messages for the same model and res_id must end up as one notification, whose id
        // comes from NotificationUtils.getNotificationId for this account and record.
        service.onMessageReceived(message("ocn_token", "ocn-1", "res_id", "7", "model", "res.partner",
                "subject", "Azure Interior", "body", "Hello", "author_name", "Mitchell", "type", "comment"));
        service.onMessageReceived(message("ocn_token", "ocn-1", "res_id", "7", "model", "res.partner",
                "subject", "Azure Interior", "body", "Are you there?", "author_name", "Marc", "type", "comment"));
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(notifications).getNotification(NotificationUtils.getNotificationId(user, "res.partner", "7"));
        // The summary counts the messages. The text lines list the newest first, each as author,
        // colon and body.
        assertEquals("2 messages in Azure Interior", shadowOf(notification).getContentText());
        assertArrayEquals(new CharSequence[]{"Marc:  Are you there?", "Mitchell:  Hello"},
                notification.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES));

        // After DeleteNotificationReceiver handles the notification's delete intent, the
        // preference under this unique key must be gone.
        String key = NotificationUtils.getNotificationUniqueKey(user, "res.partner", "7");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        Intent delete = shadowOf(notification.deleteIntent).getSavedIntent();
        new DeleteNotificationReceiver().onReceive(context, delete);
        assertFalse(prefs.contains(key));

        // A third message stores the record again. Opening the notification's content intent in
        // WebViewActivity must load the record page and clear that preference once more.
        service.onMessageReceived(message("ocn_token", "ocn-1", "res_id", "7", "model", "res.partner", "body", "Again"));
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, open).setup().get();
        assertEquals(server.getUrl() + "/web#id=7&model=res.partner",
                shadowOf(web.<WebView>findViewById(R.id.webView)).getLastLoadedUrl());
        assertFalse(prefs.contains(key));

        // A message carrying only a link is posted under notification id 0. Its content intent
        // carries the link as an extra.
        service.onMessageReceived(message("link", "https://example.com/offer"));
        Intent promo = shadowOf(shadowOf(notifications).getNotification(0).contentIntent).getSavedIntent();
        assertEquals("https://example.com/offer", promo.getStringExtra("link"));
    }

    @Test
    public void unknownAccountsAndNewTokensSyncThePushServer() throws Exception {
        // An ocn_token that matches no stored account makes the service send the stored accounts
        // to the push server. waitFor polls until the first sync body arrives.
        service.onMessageReceived(message("ocn_token", "nobody", "res_id", "7", "model", "res.partner"));
        JSONObject sync = waitFor(() -> pushServer.getSyncs().isEmpty() ? null : pushServer.getSyncs().get(0));
        assertEquals("ocn-1", sync.getJSONArray("accounts").getJSONObject(0).getString("ocn_token"));
        assertEquals("fcm-old", sync.getJSONArray("accounts").getJSONObject(0).getString("fcm_token"));

        shadowOf((Application) context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class).setup().get();
        String senderId = context.getString(R.string.gcm_defaultSenderId);
        String args = "{\"project_id\":\"" + senderId + "\",\"inbox_action\":42}";
        // getFCMKey runs once for admin and once more after demo is signed in and made active, so
        // each of the two accounts has stored a token before onNewToken.
        call(web, "fcm", "getFCMKey", args);
        signIn(server, "demo", "demo");
        call(web, "fcm", "getFCMKey", args);
        // The new token must be written to every stored account and to the sender preference, then
        // pushed to the server in a second sync.
        service.onNewToken("fcm-new");
        assertEquals(2, new OdooAccountManager(context).getUserAccounts().size());
        for (OdooUser account : new OdooAccountManager(context).getUserAccounts()) {
            assertEquals("fcm-new", account.fcm_token);
        }
        assertEquals("fcm-new", PreferenceManager.getDefaultSharedPreferences(context)
                .getString("firebase_sender_id_" + senderId, null));
        JSONObject second = waitFor(() -> pushServer.getSyncs().size() < 2 ? null : pushServer.getSyncs().get(1));
        assertEquals("fcm-new", second.getJSONArray("accounts").getJSONObject(0).getString("fcm_token"));
    }
}

/*
 * Robolectric tests of the JavaScript bridge that WebViewActivity offers the page.
 * TestSupport.call invokes a method by plugin and method name with JSON arguments. The result is
 * compared with answer(success, json), either as the call's return value or through lastAnswer
 * once a later step has run. Each test signs in the admin account on a stub server and opens the
 * web client, then drives the notify, voip, contacts and base plugins. A call that needs a
 * permission returns the previous answer unchanged until answerPermissions answers the request.
 */
package com.ixvevel.mobile;

import static com.ixvevel.mobile.TestSupport.answer;
import static com.ixvevel.mobile.TestSupport.call;
import static com.ixvevel.mobile.TestSupport.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Vibrator;
import android.provider.ContactsContract;
import android.widget.EditText;

import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.preference.PreferenceManager;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.ixvevel.mobile.accounts.OdooAccountManager;
import com.ixvevel.mobile.accounts.OdooUser;
import com.ixvevel.mobile.accounts.manager.AllAccountsActivity;
import com.ixvevel.mobile.core.utils.NotificationUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    private StubServer server;
    /**
     * The signed-in account whose name the contact, crash and notification checks compare against.
     */
    private OdooUser user;
    private WebViewActivity activity;

    /**
     * The device's contacts provider: rows are kept in memory.
     */
    public static class Contacts extends ContentProvider {
        /**
         * Static, so rows persist across tests and provider instances; a test that reads rows
         * clears the list first.
         */
        static final List<ContentValues> rows = new ArrayList<>();

        public boolean onCreate() {
            return true;
        }

        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // Row ids follow insertion order starting at 1, so the first insert returns id 1.
            return ContentUris.withAppendedId(uri, rows.size());
        }

        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Queries return null; the tests check only what is inserted.
            return null;
        }

        public String getType(Uri uri) {
            return null;
        }

        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void openWebClient() throws Exception {
        server = TestSupport.startServer();
        user = signIn(server, "admin", "secret");
        activity = Robolectric.buildActivity(WebViewActivity.class).setup().get();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private void answerPermissions(int result) {
        // Answers the latest permission request with result for every permission it asked for. It
        // passes back that request's own code, so the activity can match the answer to the pending
        // call.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(results, result);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    @Test
    public void bridgeRunsEachMethodTypeAndRefusesUnknownCalls() {
        // showToast answers true at once and shows the message as a toast.
        assertEquals(answer(true, "true"), call(activity, "notify", "showToast", "{\"message\":\"Hello\"}"));
        assertEquals("Hello", ShadowToast.getTextOfLatestToast());
        assertEquals(answer(true, "true"), call(activity, "voip", "changeAudioMode", "{\"mode\":\"CALL\"}"));
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // CALL mode must switch audio to communication mode with the speakerphone off.
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        assertFalse(audio.isSpeakerphoneOn());

        // Both an unknown method and an unknown plugin fail with a message naming plugin.method.
        assertEquals(answer(false, "\"Unknown plugin method notify.nothing\""), call(activity, "notify", "nothing", "{}"));
        assertEquals(answer(false, "\"Unknown plugin method none.showToast\""), call(activity, "none", "showToast", "{}"));
    }

    @Test
    public void refusedPermissionFailsTheCall() {
        String before = TestSupport.lastAnswer(activity);
        // Without a contacts grant the call stays pending, so what it returns is the answer from
        // before the call.
        assertEquals(before, call(activity, "contacts", "addContact", "{\"name\":\"Azure\"}"));
        answerPermissions(PackageManager.PERMISSION_DENIED);
        assertEquals(answer(false, "\"Permission denied\""), TestSupport.lastAnswer(activity));
        assertTrue(Contacts.rows.isEmpty());
    }

    @Test
    public void contactIsWrittenAndOffered() {
        // Clears rows left behind by earlier tests, since the list is static.
        Contacts.rows.clear();
        // Registers the in-memory provider under the contacts authority, so the plugin's inserts
        // land in rows.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        shadowOf((Application) RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        call(activity, "contacts", "addContact", "{\"name\":\"Azure Interior\",\"mobile\":\"+32 555\",\"email\":false,"
                + "\"country_id\":[21,\"Belgium\"],\"state_id\":false,\"parent_id\":false,\"street\":\"Rue 1\","
                + "\"street2\":false,\"city\":\"Namur\",\"zip\":\"5000\",\"image\":false,\"phone\":false,"
                + "\"fax\":false,\"website\":false,\"function\":false}");
        // Row 0 is the raw contact, tagged with the app's account type and the signed-in account's
        // name. Its data rows follow: row 1 holds the display name, and row 7 holds the postal
        // address with the country taken from the label in country_id.
        assertEquals(activity.getString(R.string.account_type), Contacts.rows.get(0).getAsString(ContactsContract.RawContacts.ACCOUNT_TYPE));
        assertEquals(user.getAccountName(), Contacts.rows.get(0).getAsString(ContactsContract.RawContacts.ACCOUNT_NAME));
        assertEquals("Azure Interior", Contacts.rows.get(1).getAsString(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME));
        assertEquals("Belgium", Contacts.rows.get(7).getAsString(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY));

        // The snackbar offering to open the new contact appears only after the main looper runs,
        // so the looper is idled before its action is clicked.
        ShadowLooper.idleMainLooper();
        activity.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(ContactsContract.AUTHORITY, view.getData().getAuthority());
    }

    @Test
    public void basePluginsSwitchCrashAndAccount() {
        call(activity, "base", "switchAccount", "{}");
        ShadowActivity.IntentForResult switchIntent = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(AllAccountsActivity.class.getName(), switchIntent.intent.getComponent().getClassName());
        // The switch screen must be started for a result with request code 1001.
        assertEquals(1001, switchIntent.requestCode);

        call(activity, "base", "updateAccount", "{\"name\":\"Mitchell\",\"username\":\"admin\",\"avatar\":\"false\"}");
        // updateAccount stores the new display name on the active account.
        assertEquals("Mitchell", new OdooAccountManager(activity).getActiveAccount().name);

        call(activity, "base", "overrideBackButton", "{\"enabled\":true}");
        // With the back button overridden, a back press is passed to the page, so the last answer
        // mentions backbutton.
        activity.onBackPressed();
        assertTrue(TestSupport.lastAnswer(activity).contains("backbutton"));

        assertEquals(answer(true, "true"), call(activity, "base", "closeVirtualKeyboard", "{}"));

        // A code 100 crash naming the session-expired exception starts the login screen for this
        // account with the expiry redirect flag set, and finishes the web client.
        call(activity, "base", "crashManager", "{\"code\":100,\"data\":{\"name\":\"odoo.http.SessionExpiredException\"}}");
        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals(UserLoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(user.getAccountName(), login.getStringExtra("user_name"));
        assertTrue(login.getBooleanExtra("session_exprire_redirect", false));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void hashChangeClearsTheRecordsNotification() {
        // The notification id and the preference key are both derived from the account, the model
        // and the record id that the hash change names later.
        int id = NotificationUtils.getNotificationId(user, "res.partner", "7");
        String key = NotificationUtils.getNotificationUniqueKey(user, "res.partner", "7");
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        notifications.notify(id, new androidx.core.app.NotificationCompat.Builder(activity, "c").setSmallIcon(R.drawable.ic_odoo_o_white).build());
        // commit writes the key synchronously, so it is stored before the bridge call runs.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString(key, "line").commit();

        // Moving to record 7 of res.partner must cancel that record's notification and remove its
        // stored key.
        call(activity, "base", "hashChange", "{\"action\":\"12\",\"model\":\"res.partner\",\"id\":\"7\"}");
        assertEquals(0, shadowOf(notifications).size());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).contains(key));
    }

    @Test
    public void homeShortcutOpensThePage() {
        // The call opens a bottom sheet prefilled with the title. Confirming it pins a shortcut
        // whose intent reopens WebViewActivity at shortcut_url.
        call(activity, "base", "addHomeShortcut", "{\"title\":\"Contacts\",\"shortcut_url\":\"" + server.getUrl()
                + "/web#action=7\",\"web_icon\":\"false\"}");
        BottomSheetDialog sheet = (BottomSheetDialog) ShadowDialog.getLatestDialog();
        assertEquals("Contacts", sheet.<EditText>findViewById(R.id.edtShortcutTitle).getText().toString());
        sheet.findViewById(R.id.btnAddShortcut).performClick();
        Intent shortcut = ShortcutManagerCompat.getShortcuts(activity, ShortcutManagerCompat.FLAG_MATCH_PINNED)
                .get(0).getIntent();
        assertEquals(server.getUrl() + "/web#action=7", shortcut.getStringExtra("shortcut_redirect_url"));
        assertEquals(WebViewActivity.class.getName(), shortcut.getComponent().getClassName());
    }

    @Test
    public void notifyVibratesSnacksAndNotifies() {
        call(activity, "notify", "vibrate", "{\"duration\":250}");
        // The shadow vibrator records the duration given in the call.
        assertEquals(250, shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());

        call(activity, "notify", "showSnackBar", "{\"message\":\"Saved\",\"btn_text\":\"Undo\"}");
        ShadowLooper.idleMainLooper();
        // Clicking the snackbar's action answers the page with success.
        activity.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        assertEquals(answer(true, "true"), TestSupport.lastAnswer(activity));

        call(activity, "notify", "showNotification", "{\"title\":\"Invoice\",\"message\":\"Paid\"}");
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Invoice", shadowOf(notifications.getActiveNotifications()[0].getNotification()).getContentTitle());
        // The notification must be posted on the app's own channel id.
        assertEquals(activity.getString(R.string.odoo_notification_channel_id),
                notifications.getActiveNotifications()[0].getNotification().getChannelId());
    }

    @Test
    public void voipAsksForTheMicrophone() {
        String before = TestSupport.lastAnswer(activity);
        // The call waits on the microphone request, so it returns the old answer until
        // answerPermissions grants it.
        assertEquals(before, call(activity, "voip", "setupVoip", "{}"));
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        answerPermissions(PackageManager.PERMISSION_GRANTED);
        assertEquals(answer(true, "true"), TestSupport.lastAnswer(activity));
    }
}

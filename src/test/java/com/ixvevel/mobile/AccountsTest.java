/*
 * Robolectric tests of the account list screen. Before each test a stub server is started and two
 * accounts, admin and demo, are signed in through TestSupport; the server is stopped after each
 * test. One test follows an account switch: the web client's switch button opens
 * AllAccountsActivity, the chosen account is stored as active, and a new web client starts with
 * that account's session cookie. The other removes an account through the long-press dialog,
 * checks the stored accounts, the list and the dynamic shortcuts, and then checks where the add
 * button leads.
 */
package com.ixvevel.mobile;

import static com.ixvevel.mobile.TestSupport.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.pm.ShortcutManagerCompat;

import com.ixvevel.mobile.accounts.OdooAccountManager;
import com.ixvevel.mobile.accounts.OdooUser;
import com.ixvevel.mobile.accounts.manager.AllAccountsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AccountsTest {
    private StubServer server;
    /**
     * Rows are found with isSameAccount through position(), so the tests do not depend on the
     * order the list shows the accounts in.
     */
    private OdooUser admin, demo;

    @Before
    public void signInTwoAccounts() throws Exception {
        server = TestSupport.startServer();
        admin = signIn(server, "admin", "secret");
        demo = signIn(server, "demo", "demo");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Returns the index of the first row whose OdooUser isSameAccount as user. It fails the test
     * with "not listed" when no row matches, including when the list is empty.
     */
    private static int position(ListView list, OdooUser user) {
        for (int i = 0; i < list.getCount(); i++) {
            if (((OdooUser) list.getItemAtPosition(i)).isSameAccount(user)) {
                return i;
            }
        }
        throw new AssertionError("not listed");
    }

    @Test
    public void switchAccountReturnsToTheWebClient() {
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class).setup().get();
        web.findViewById(R.id.switchAccount).performClick();
        Intent intent = shadowOf(web).getNextStartedActivityForResult().intent;
        assertEquals(AllAccountsActivity.class.getName(), intent.getComponent().getClassName());

        AllAccountsActivity accounts = Robolectric.buildActivity(AllAccountsActivity.class, intent).setup().get();
        // The list is built from the intent alone, so the calling activity is set by hand to make
        // it act as if the web client opened it for a result.
        shadowOf(accounts).setCallingActivity(new ComponentName(web, WebViewActivity.class));
        ListView list = accounts.findViewById(R.id.accountList);
        list.performItemClick(null, position(list, admin), 0);

        assertEquals(Activity.RESULT_OK, shadowOf(accounts).getResultCode());
        // A new manager on the web client's context reads the active account back from storage, so
        // the choice must have been saved and not only held in memory.
        assertEquals(admin.getAccountName(), new OdooAccountManager(web).getActiveAccount().getAccountName());
        // Hands the OK result back to the web client, which must stay open and not finish.
        shadowOf(web).receiveResult(intent, Activity.RESULT_OK, null);
        assertFalse(web.isFinishing());

        Intent open = shadowOf(accounts).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), open.getComponent().getClassName());
        // The mask keeps only the clear-task bit, whatever other flags the intent also carries.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, open.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK);
        WebViewActivity switched = Robolectric.buildActivity(WebViewActivity.class, open).setup().get();
        assertEquals(server.getUrl() + "/web", shadowOf(switched.<WebView>findViewById(R.id.webView)).getLastLoadedUrl());
        // The new web client must load /web with the switched account's session cookie set for the
        // server URL.
        assertEquals("session_id=" + admin.session_id, CookieManager.getInstance().getCookie(server.getUrl()));
    }

    @Test
    public void removeAndAddAccounts() {
        AllAccountsActivity accounts = Robolectric.buildActivity(AllAccountsActivity.class).setup().get();
        ListView list = accounts.findViewById(R.id.accountList);
        list.getOnItemLongClickListener().onItemLongClick(list, null, position(list, demo), 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the dialog's confirm click before the stored accounts, the list
        // and the shortcuts are checked.
        ShadowLooper.idleMainLooper();

        OdooAccountManager manager = new OdooAccountManager(accounts);
        assertEquals(1, manager.getUserAccounts().size());
        assertEquals(1, list.getCount());
        // After the removal the only dynamic shortcut left is the remaining account's, with the
        // account name as its id.
        assertEquals(admin.getAccountName(), ShortcutManagerCompat.getDynamicShortcuts(accounts).get(0).getId());

        accounts.findViewById(R.id.btnAddAccount).performClick();
        assertEquals(Login.class.getName(), shadowOf(accounts).getNextStartedActivity().getComponent().getClassName());
    }
}

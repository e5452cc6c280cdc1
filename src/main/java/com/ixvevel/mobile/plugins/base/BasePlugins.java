/*
 * Groups general actions that the web page can call under the plugin name "base". These cover
 * switching accounts, clearing notifications when the page's location changes, reacting to server
 * errors, pinning home-screen shortcuts, hiding the keyboard, overriding the back button and
 * updating the active account's details. Most actions read the current user through getUser() and
 * the hosting activity through getWebView(). Adding a shortcut takes two steps: addHomeShortcut
 * builds a bottom sheet and keeps its dialog and title field in fields, and createShortcut reads
 * those fields when the sheet's button is tapped.
 */
package com.ixvevel.mobile.plugins.base;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.widget.Button;
import android.widget.EditText;

import androidx.core.content.ContextCompat;
import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;
import androidx.preference.PreferenceManager;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.ixvevel.mobile.R;
import com.ixvevel.mobile.UserLoginActivity;
import com.ixvevel.mobile.WebViewActivity;
import com.ixvevel.mobile.accounts.OdooAccountManager;
import com.ixvevel.mobile.accounts.OdooUser;
import com.ixvevel.mobile.accounts.manager.AllAccountsActivity;
import com.ixvevel.mobile.core.OdooAppCompatActivity;
import com.ixvevel.mobile.core.coupler.WebPlugin;
import com.ixvevel.mobile.core.coupler.helper.WebPluginArgs;
import com.ixvevel.mobile.core.utils.ActivityResultIntentListener;
import com.ixvevel.mobile.core.utils.BitmapUtils;
import com.ixvevel.mobile.core.utils.NotificationUtils;
import com.ixvevel.mobile.plugins.fcm.utils.DeleteNotificationReceiver;

public class BasePlugins extends WebPlugin {

    /**
     * Default shared preferences, read by hashChange under the key
     * "<accountName>_discuss_action_id".
     */
    private final SharedPreferences pref;
    /**
     * Set by addHomeShortcut and read by createShortcut, so it is null until the first shortcut
     * request.
     */
    private EditText editShortcutTitle;
    private BottomSheetDialog sheetDialog;

    public BasePlugins(Context context) {
        super(context, "base");
        pref = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public void switchAccount(WebPluginArgs args) {
        ActivityResultIntentListener activity = (ActivityResultIntentListener) getWebView().getActivity();
        Intent allAccounts = new Intent(getContext(), AllAccountsActivity.class);
        // The request code 1001 is passed on, but this method registers no result listener, so any
        // result is left to the activity.
        activity.openActivityForResult(allAccounts, 1001);
    }

    public void hashChange(WebPluginArgs args) {
        NotificationManager notificationManger = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        OdooUser user = getUser();
        String key = user.getAccountName() + "_discuss_action_id";
        // The value is -1 when no discuss action id is stored for this account, and it is then
        // compared as the text "-1".
        int discuss_action_id = pref.getInt(key, -1);
        String action_id = args.getString("action");
        String newId;
        String model = args.getString("model");
        // For example, a stored 42 with action "42" means a discuss channel is open, so the
        // notification is looked up by active_id under model mail.channel instead of by the record
        // id.
        if (action_id.equals(discuss_action_id + "")) {
            newId = args.getString("active_id");
            model = "mail.channel";
        } else {
            newId = args.getString("id");
        }

        try {
            int nid = NotificationUtils.getNotificationId(user, model, newId);
            // A zero id means no notification matches this resource. Otherwise the notification is
            // cancelled and its recent-message history, keyed by user, model and id, is removed.
            if (nid != 0 && notificationManger != null) {
                notificationManger.cancel(nid);
                String notificationKey = NotificationUtils.getUniqueKeyForResource(NotificationUtils.getUniqueIdentifierByUser(user), model, newId);
                DeleteNotificationReceiver.removeRecentMessages(getContext(), notificationKey);
                return;
            }
        } catch (Exception e) {
            // Lookup errors are only logged, and the page gets no response.
            Log.d(TAG, "error in hashChange()", e);
        }
    }

    public void crashManager(WebPluginArgs args) {
        Log.e(TAG, "crashManager() ERROR CODE : " + args.getString("code"));
        // Only a data map that has a name is inspected. Only SessionExpiredException triggers any
        // action; other names are logged and ignored.
        if (args.containsKey("data")) {
            WebPluginArgs data = args.getMap("data");
            if (!data.containsKey("name")) return;
            String errorName = data.getString("name");
            Log.d(TAG + ":crashManager()", errorName);
            switch (errorName) {
                case "odoo.http.SessionExpiredException":
                    // The stored session is removed before the login screen opens with the account
                    // name, and the web activity then finishes so the expired page does not stay
                    // open.
                    getUser().getSession(getContext()).removeSession();
                    Intent intent = new Intent(getContext(), UserLoginActivity.class);
                    intent.putExtra("user_name", getUser().getAccountName());
                    intent.putExtra("session_exprire_redirect", true);
                    getContext().startActivity(intent);
                    getWebView().getActivity().finish();
                    break;
            }
        }
    }

    public void addHomeShortcut(WebPluginArgs args) {
        // Each call creates a new dialog and replaces the fields, so createShortcut acts on the
        // latest sheet.
        sheetDialog = new BottomSheetDialog(getContext());
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View view = inflater.inflate(R.layout.bottom_sheet_layout, null, false);
        sheetDialog.setCancelable(true);
        sheetDialog.setCanceledOnTouchOutside(true);
        sheetDialog.setContentView(view);
        sheetDialog.show();

        getWebView().getActivity().addDialog(sheetDialog);

        editShortcutTitle = view.findViewById(R.id.edtShortcutTitle);
        Button btnAddShortcut = view.findViewById(R.id.btnAddShortcut);
        btnAddShortcut.setOnClickListener(view1 -> {
            // A blank or whitespace-only title leaves the sheet open and creates nothing.
            if (!editShortcutTitle.getText().toString().trim().isEmpty()) {
                Bitmap webIcon = null;
                // Without a usable web_icon the bitmap stays null, and createShortcut falls back
                // to the launcher icon.
                if (BitmapUtils.hasBitmap(args.getString("web_icon"))) {
                    webIcon = BitmapUtils.getBitmapImage(args.getString("web_icon"));
                }
                createShortcut(webIcon, args.getString("shortcut_url"));
            }
        });
        // The title is filled in after the listener is attached, and the user may edit it before
        // tapping the button.
        editShortcutTitle.setText(args.getString("title"));
    }

    private void createShortcut(Bitmap webIcon, String shortcutUrl) {
        Bitmap bitmap = webIcon;
        if (bitmap == null) {
            // The launcher mipmap is cast to BitmapDrawable to take its bitmap.
            @SuppressLint("UseCompatLoadingForDrawables") Drawable drawable = ContextCompat.getDrawable(getContext(), R.mipmap.ic_launcher_odoo);
            bitmap = ((BitmapDrawable) drawable).getBitmap();
        }

        String shortcutTitle = editShortcutTitle.getText().toString();
        Intent intent = new Intent(getContext(), WebViewActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.putExtra("shortcut_redirect_url", shortcutUrl);
        // The shortcut URL also serves as the shortcut id, so two shortcuts for the same URL share
        // one id.
        ShortcutInfoCompat shortcutInfo = new ShortcutInfoCompat.Builder(getContext(), shortcutUrl)
                .setShortLabel(shortcutTitle)
                .setLongLabel(shortcutTitle)
                .setIcon(IconCompat.createWithBitmap(bitmap))
                .setIntent(intent)
                .build();
        // Where pinning is unsupported nothing is created, but the sheet is still dismissed.
        if (ShortcutManagerCompat.isRequestPinShortcutSupported(getContext())) {
            Intent pinnedShortcutCallbackIntent = ShortcutManagerCompat.createShortcutResultIntent(getContext(), shortcutInfo);
            // The broadcast built by createShortcutResultIntent is passed as the callback for a
            // successful pin.
            PendingIntent successCallback = PendingIntent.getBroadcast(getContext(), 0, pinnedShortcutCallbackIntent, 0);
            ShortcutManagerCompat.requestPinShortcut(getContext(), shortcutInfo, successCallback.getIntentSender());
        }
        sheetDialog.dismiss();
    }

    public void closeVirtualKeyboard(WebPluginArgs args) {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard for the window the web view is attached to. Flags of 0 add no extra
        // conditions.
        imm.hideSoftInputFromWindow(getWebView().getWindowToken(), 0);
    }

    @JavascriptInterface
    public void overrideBackButton(WebPluginArgs args) {
        OdooAppCompatActivity activity = getWebView().getActivity();
        // Only WebViewActivity supports the override, so in any other host the call does nothing.
        if (activity instanceof WebViewActivity) {
            boolean enabled = args.getBoolean("enabled");
            ((WebViewActivity) activity).setOverrideBackButton(enabled);
        }
    }

    public void updateAccount(WebPluginArgs args) {
        // Overwrites the active account's name, username and avatar with the page's values and
        // saves them, keeping its other details.
        OdooAccountManager accountManager = new OdooAccountManager(getContext());
        OdooUser activeAccount = accountManager.getActiveAccount();
        activeAccount.name = args.getString("name");
        activeAccount.username = args.getString("username");
        activeAccount.avatar = args.getString("avatar");
        accountManager.updateDetails(activeAccount);
    }
}

/*
 * Lists the accounts on this device and reloads the list in onResume, so accounts added through
 * Login show up on return. A tap makes the account active, sets RESULT_OK when a caller waits for
 * a result, and opens the web client in a fresh cleared task. A long press asks for confirmation,
 * then removes the account, sets RESULT_OK and reloads the list.
 */
package com.ixvevel.mobile.accounts.manager;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.ixvevel.mobile.Login;
import com.ixvevel.mobile.R;
import com.ixvevel.mobile.WebViewActivity;
import com.ixvevel.mobile.accounts.OdooAccountManager;
import com.ixvevel.mobile.accounts.OdooUser;
import com.ixvevel.mobile.core.OdooAppCompatActivity;

import java.util.List;

/**
 * The accounts on this device: a tap makes one active (answering RESULT_OK to a caller) and opens
 * its web client, a long press removes one, and the button adds one.
 */
public class AllAccountsActivity extends OdooAppCompatActivity {
    private OdooAccountManager accountManager;
    private ListView accountList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_all_accounts);
        setTitle(R.string.title_accounts);
        accountManager = new OdooAccountManager(this);
        accountList = findViewById(R.id.accountList);
        // Login opens on top of this screen; the list is refreshed in onResume when the user comes
        // back.
        findViewById(R.id.btnAddAccount).setOnClickListener(v -> startActivity(getActivityIntent(Login.class)));
        accountList.setOnItemClickListener((parent, view, position, id) ->
                pick((OdooUser) parent.getItemAtPosition(position)));
        accountList.setOnItemLongClickListener((parent, view, position, id) -> {
            confirmRemove((OdooUser) parent.getItemAtPosition(position));
            // Returning true consumes the long press, so the tap handler does not also fire.
            return true;
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        showAccounts();
    }

    private void showAccounts() {
        List<OdooUser> users = accountManager.getUserAccounts();
        // The two-line system row is used; text1 shows the name and text2 the account name.
        accountList.setAdapter(new ArrayAdapter<OdooUser>(this, android.R.layout.simple_list_item_2,
                android.R.id.text1, users) {
            @NonNull
            @Override
            public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                // super.getView fills text1 with the item's toString; both lines are overwritten
                // below.
                View view = super.getView(position, convertView, parent);
                OdooUser user = getItem(position);
                ((TextView) view.findViewById(android.R.id.text1)).setText(user.name);
                ((TextView) view.findViewById(android.R.id.text2)).setText(user.getAccountName());
                return view;
            }
        });
    }

    private void pick(OdooUser user) {
        accountManager.makeActive(user);
        // getCallingActivity is null unless the screen was started for a result, so only such
        // callers get RESULT_OK.
        if (getCallingActivity() != null) {
            setResult(RESULT_OK);
        }
        // the web client opens afresh, with the picked account's session and page
        startActivity(getActivityIntent(WebViewActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        finish();
    }

    private void confirmRemove(OdooUser user) {
        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.remove_account_confirm, user.getAccountName()))
                .setPositiveButton(R.string.label_remove_account, (dialog, which) -> {
                    // The account is removed before the list reloads, so the reload reads the
                    // remaining accounts afresh.
                    accountManager.removeAccount(user);
                    // the caller checks again which account is left
                    setResult(RESULT_OK);
                    showAccounts();
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}

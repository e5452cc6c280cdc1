/*
 * Reuses the Login flow to sign in an account that is already stored. The stored host, database
 * and username fill fields that are hidden or locked, and hidden fields count as filled. The user
 * therefore types only the password, and a code if asked. On success only the new session id is
 * written into the stored account.
 */
package com.ixvevel.mobile;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.ixvevel.mobile.accounts.OdooUser;
import com.ixvevel.mobile.core.repositories.OdooAuthenticationRepository;

/**
 * Signs an existing account in again (extra user_name: its account name) when its session has
 * ended; its new session is stored and the web client opens again with this screen's extras.
 */
public class UserLoginActivity extends Login {
    private OdooUser user;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing or unknown user_name gives null, which sends the user to the plain Login
        // screen instead.
        user = accountManager.getAccount(getDataBundle().getString("user_name", ""));
        if (user == null) {
            startActivity(new Intent(this, Login.class));
            finish();
            return;
        }
        txtAccountName.setText(user.getAccountName());
        txtAccountName.setVisibility(View.VISIBLE);
        edtServerURL.setText(user.host);
        edtDatabase.setText(user.database);
        edtUsername.setText(user.username);
        edtServerURL.setVisibility(View.GONE);
        edtHttpCredentials.setVisibility(View.GONE);
        edtUsername.setVisibility(View.GONE);
        repository = new OdooAuthenticationRepository(this, Uri.parse(user.host), user.http_user_credentials);
        edtDatabase.setVisibility(View.VISIBLE);
        // Shown but locked, so the stored database is what gets sent.
        edtDatabase.setEnabled(false);
    }

    @Override
    protected void onSignedIn(OdooUser signedIn) {
        // Only the session id comes from the fresh sign-in. The other stored details of the
        // account are kept and written back by updateDetails.
        user.session_id = signedIn.session_id;
        accountManager.updateDetails(user);
        accountManager.makeActive(user);
        // This screen's extras are forwarded to the web client.
        startActivity(new Intent(this, WebViewActivity.class).putExtras(getDataBundle()));
        finish();
    }
}

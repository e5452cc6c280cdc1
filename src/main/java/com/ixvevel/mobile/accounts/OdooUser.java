/*
 * Holds one account's fields and names the account by username, server authority and database.
 * toBundle writes each set field as text under a key equal to the field name. fromBundle reads the
 * same keys back from the AccountManager user data of a given Account. The id travels as decimal
 * text and reads back as 0 when absent.
 */
package com.ixvevel.mobile.accounts;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.ixvevel.mobile.core.utils.UserSession;

/**
 * One signed-in account. Its fields travel as text in the AccountManager user data of the
 * account (toBundle and fromBundle).
 */
public class OdooUser {
    /**
     * The order must match the values array in toBundle index by index, since keys and values are
     * paired by position.
     */
    private static final String[] KEYS = {"host", "database", "username", "name", "avatar", "active",
            "id", "session_id", "http_user_credentials", "ocn_token", "fcm_token"};

    public String host, database, username, name, avatar, active, session_id, http_user_credentials,
            ocn_token, fcm_token;
    public int id;
    /**
     * The system account this user was read from; fromBundle sets it and toBundle does not write
     * it.
     */
    public Account account;

    /**
     * The account's unique name, e.g. "admin@example.com:8069/prod".
     */
    public String getAccountName() {
        // The authority keeps the port and drops any path, so the same user on ports 8069 and 8070
        // makes two accounts.
        return username + "@" + Uri.parse(host).getAuthority() + "/" + database;
    }

    public boolean isSameAccount(OdooUser other) {
        // Two users are the same account exactly when their account names match; other fields are
        // not compared.
        return other != null && getAccountName().equals(other.getAccountName());
    }

    public UserSession getSession(Context context) {
        return new UserSession(context, this);
    }

    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        // The id is always written, as "0" when unset.
        String[] values = {host, database, username, name, avatar, active, String.valueOf(id),
                session_id, http_user_credentials, ocn_token, fcm_token};
        for (int i = 0; i < KEYS.length; i++) {
            // unset fields are left out
            if (values[i] != null) {
                bundle.putString(KEYS[i], values[i]);
            }
        }
        return bundle;
    }

    public static OdooUser fromBundle(AccountManager accountManager, Account account) {
        OdooUser user = new OdooUser();
        user.account = account;
        user.host = accountManager.getUserData(account, "host");
        user.database = accountManager.getUserData(account, "database");
        user.username = accountManager.getUserData(account, "username");
        user.name = accountManager.getUserData(account, "name");
        user.avatar = accountManager.getUserData(account, "avatar");
        user.active = accountManager.getUserData(account, "active");
        String id = accountManager.getUserData(account, "id");
        // Integer.parseInt throws NumberFormatException on non-numeric text.
        user.id = id == null ? 0 : Integer.parseInt(id);
        user.session_id = accountManager.getUserData(account, "session_id");
        user.http_user_credentials = accountManager.getUserData(account, "http_user_credentials");
        user.ocn_token = accountManager.getUserData(account, "ocn_token");
        user.fcm_token = accountManager.getUserData(account, "fcm_token");
        return user;
    }
}

/*
 * Wraps the Android AccountManager to store, find, update and remove users of the app's own
 * account type. Each platform Account is turned into an OdooUser with OdooUser.fromBundle, and
 * user data is written back from OdooUser.toBundle. Every lookup queries the platform again
 * through the accounts getter, so nothing is cached between calls. The "active" user-data key
 * marks the current account, and makeActive clears it on the old one before setting it on the new
 * one. Removing an account also starts an OCN server sync and refreshes the direct-share
 * shortcuts.
 */
package com.ixvevel.mobile.accounts

import android.accounts.Account
import android.accounts.AccountManager
import android.content.Context
import android.net.Uri
import android.util.Log
import com.android.volley.VolleyError
import com.ixvevel.mobile.R
import com.ixvevel.mobile.core.utils.NotificationUtils
import com.ixvevel.mobile.directshare.SharingShortcutsManager
import org.json.JSONException
import org.json.JSONObject

class OdooAccountManager(private val mContext: Context) {
    private val accountManager: AccountManager = AccountManager.get(mContext)
    /**
     * Read fresh on each access, and empty when no account of this type exists.
     */
    private val accounts: Array<Account>
        get() {
            val type = mContext.getString(R.string.account_type)
            return accountManager.getAccountsByType(type)
        }
    /**
     * Builds one OdooUser per stored account, in the order AccountManager returns them.
     */
    val userAccounts: List<OdooUser>
        get() {
            val accounts = accounts
            val users: MutableList<OdooUser> = ArrayList(accounts.size)
            for (account in accounts) {
                users.add(OdooUser.fromBundle(accountManager, account))
            }
            return users
        }
    val activeAccount: OdooUser?
        get() {
            for (user in userAccounts) {
                // The flag is stored as text, so only "true" in any letter case counts, and the
                // first marked user wins.
                if (user.active.toBoolean()) {
                    return user
                }
            }
            return null
        }

    fun hasAccount(name: String): Boolean {
        return findAccount(name) != null
    }

    /**
     * Compares against the account name, which createAccount sets from OdooUser.accountName.
     */
    private fun findAccount(userId: String): Account? {
        for (account in accounts) {
            if (account.name == userId) {
                return account
            }
        }
        return null
    }

    fun hasAnyAccount(): Boolean {
        return accounts.isNotEmpty()
    }

    fun getAccount(username: String): OdooUser? {
        val account = findAccount(username) ?: return null
        return OdooUser.fromBundle(accountManager, account)
    }

    fun getAccountByOCNToken(token: String?): OdooUser? {
        for (user in userAccounts) {
            // Users with a null or blank token are skipped, so a null or empty argument never
            // matches them.
            if (!user.ocn_token.isNullOrBlank() && user.ocn_token == token) {
                return user
            }
        }
        return null
    }

    fun getAccountsByURI(uri: Uri): List<OdooUser> {
        val users: MutableList<OdooUser> = ArrayList()
        for (user in userAccounts) {
            val accountUri = Uri.parse(user.host)
            if (accountUri.authority == uri.authority) {
                users.add(user)
            }
        }
        return users
    }

    fun createAccount(user: OdooUser): Boolean {
        // A duplicate name is refused here, before AccountManager is touched.
        if (hasAccount(user.accountName)) {
            return false
        }
        val type = mContext.getString(R.string.account_type)
        val account = Account(user.accountName, type)
        user.account = account
        // The bundle becomes the initial user data, and the call returns false if the platform
        // refuses to add the account.
        return accountManager.addAccountExplicitly(account, "N/A", user.toBundle())
    }

    fun updateDetails(user: OdooUser) {
        val userId = user.accountName
        val account = findAccount(userId)
        if (account != null) {
            val bundle = user.toBundle()
            val keySet: Set<String> = bundle.keySet()
            for (key in keySet) {
                // Null values are skipped and the rest are stored as strings, so keys missing from
                // the bundle keep their old values.
                if (bundle[key] != null) {
                    accountManager.setUserData(account, key, bundle[key].toString())
                }
            }
        }
    }

    fun removeAccount(user: OdooUser): Boolean {
        val account = findAccount(user.accountName) ?: return false
        val status = accountManager.removeAccountExplicitly(account)
        // The sync starts whatever removeAccountExplicitly returned, and its result is only
        // logged.
        NotificationUtils.synchroniseOCNAccounts(mContext, { response: JSONObject ->
            Log.d(
                TAG,
                "Account synchronise with success on OCN server $response"
            )
        }
        ) { e: VolleyError -> Log.e(TAG, "Failed to synchronise to OCN server", e) }
        try {
            // update direct sharing shortcuts
            val sharingShortcutsManager = SharingShortcutsManager()
            sharingShortcutsManager.updateDirectShare(mContext)
        } catch (e: JSONException) {
            Log.e(TAG, "Unable to update SharingShortcut: " + e.message, e)
        }
        return status
    }

    fun makeActive(user: OdooUser) {
        // Clearing first leaves at most one account marked; if the user is already active, the
        // flag is cleared and then set again.
        activeAccount?.let {
            accountManager.setUserData(
                it.account,
                "active", false.toString()
            )
        }
        accountManager.setUserData(user.account, "active", true.toString())
    }

    companion object {
        private val TAG = OdooAccountManager::class.java.canonicalName

        fun create(context: Context) = OdooAccountManager(context)
    }
}

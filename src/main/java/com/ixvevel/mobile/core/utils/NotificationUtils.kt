/*
 * Names and builds the app's push notifications. It gives each account and record a key and
 * derives the notification id by hashing that key. It also builds an inbox style for stacked lines
 * and a builder on a channel, and sends the request that registers this device's accounts with the
 * push server. Because the key and the id come from one chain of calls, the same account, model
 * and record always give the same key and id.
 */
package com.ixvevel.mobile.core.utils

import android.content.Context
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.android.volley.VolleyError
import com.ixvevel.mobile.R
import com.ixvevel.mobile.accounts.OdooAccountManager
import com.ixvevel.mobile.accounts.OdooUser
import com.ixvevel.mobile.core.OdooAPI
import org.json.JSONArray
import org.json.JSONObject

object NotificationUtils {
    /**
     * The key of a record's notification for an account: its cached lines are stored under it and
     * its notification id comes from it.
     */
    @JvmStatic
    fun getNotificationUniqueKey(user: OdooUser, model: String, resId: String): String {
        // The account part is the account name, taken from getUniqueIdentifierByUser.
        return getUniqueKeyForResource(getUniqueIdentifierByUser(user), model, resId)
    }

    @JvmStatic
    fun getUniqueIdentifierByUser(user: OdooUser): String = user.accountName

    @JvmStatic
    fun getUniqueKeyForResource(userIdentifier: String, model: String, resId: String): String {
        // For "acct", "res.partner" and "7" this gives "notification_acct_res.partner_7"; any
        // underscores inside the parts stay as they are.
        return "notification_${userIdentifier}_${model}_$resId"
    }

    @JvmStatic
    fun getNotificationId(odooUser: OdooUser, modelName: String, recordId: String): Int {
        // String.hashCode of the key, so the same key gives the same id from one run to the next.
        return getNotificationUniqueKey(odooUser, modelName, recordId).hashCode()
    }

    @JvmStatic
    fun getInboxStyle(title: String?, subject: String, messages: Array<String>): NotificationCompat.InboxStyle {
        val style = NotificationCompat.InboxStyle()
            .setBigContentTitle(title)
            .setSummaryText(subject)
        // One line per message, in array order; the big title may be null.
        messages.forEach { style.addLine(it) }
        return style
    }

    @JvmStatic
    fun getNotificationBuilder(context: Context, body: String, subject: String, channelId: String): NotificationCompat.Builder {
        // A tap removes the notification; the high priority takes the place of the channel's
        // importance on Android versions older than 8.0.
        return NotificationCompat.Builder(context, channelId)
            .setSmallIcon(R.drawable.ic_odoo_o_white)
            .setColor(ContextCompat.getColor(context, R.color.colorPrimary))
            .setContentTitle(subject)
            .setContentText(body)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
    }

    /**
     * Sends the push server the accounts of this device that can receive notifications: those with
     * both an ocn_token and an fcm_token.
     */
    @JvmStatic
    fun synchroniseOCNAccounts(context: Context, onSuccess: (JSONObject) -> Unit, onError: (VolleyError) -> Unit) {
        val accounts = JSONArray()
        // Accounts that lack either token, or have only blank ones, are left out; if none remain,
        // an empty array is still sent.
        OdooAccountManager(context).userAccounts
            .filter { !it.ocn_token.isNullOrBlank() && !it.fcm_token.isNullOrBlank() }
            .forEach { accounts.put(JSONObject().put("ocn_token", it.ocn_token).put("fcm_token", it.fcm_token)) }
        val params = JSONObject()
            .put("accounts", accounts)
            .put("device_name", "${Build.BRAND} ${Build.MODEL}")
        // The path is appended to the configured server URL, giving ".../api/sync_accounts".
        val url = Uri.withAppendedPath(Uri.parse(context.getString(R.string.ocn_server_url)), "api/sync_accounts")
        // A null response reaches onSuccess as an empty JSONObject.
        OdooAPI.getInstance(context).jsonRequest(url.toString(), params, null, null,
            { response -> onSuccess(response ?: JSONObject()) }, { error -> onError(error) })
    }
}

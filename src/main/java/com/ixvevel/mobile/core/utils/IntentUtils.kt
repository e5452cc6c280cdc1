package com.ixvevel.mobile.core.utils

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.ixvevel.mobile.WebViewActivity
import com.ixvevel.mobile.plugins.fcm.utils.DeleteNotificationReceiver

object IntentUtils {
    /**
     * Android 12 and later require FLAG_IMMUTABLE. FLAG_UPDATE_CURRENT replaces the extras of a
     * matching existing PendingIntent.
     */
    private const val FLAGS = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE

    /**
     * Opens the web client, which shows the promotion's link in a Custom Tab.
     */
    @JvmStatic
    fun getPromoIntent(context: Context, link: String?): Intent {
        return Intent(context, WebViewActivity::class.java).putExtra("link", link)
    }

    /**
     * Opens the message's record in the web client of the account its ocn_token names.
     */
    @JvmStatic
    fun getRecordActionIntent(context: Context, messageData: Map<String, String>, recentCacheUniqueKey: String): Intent {
        val intent = Intent(context, WebViewActivity::class.java)
            .putExtra("record_action", true)
            .putExtra("message_cache_key", recentCacheUniqueKey)
        // A key the message lacks is put as a null extra.
        listOf("res_id", "model", "action", "ocn_token").forEach { intent.putExtra(it, messageData[it]) }
        return intent
    }

    @JvmStatic
    fun getContentPendingIntent(context: Context, intent: Intent, requestCode: Int): PendingIntent {
        // Intents that differ only in extras share one PendingIntent unless requestCode differs,
        // and the latest extras win.
        return PendingIntent.getActivity(context, requestCode, intent, FLAGS)
    }

    /**
     * Clears the notification's cached lines when it is swiped away.
     */
    @JvmStatic
    fun getDeleteNotificationPendingIntent(context: Context, recentCacheUniqueKey: String, notificationId: Int): PendingIntent {
        val intent = Intent(context, DeleteNotificationReceiver::class.java)
            .putExtra("message_cache_key", recentCacheUniqueKey)
        // Using notificationId as the request code keeps each notification's cache key separate.
        return PendingIntent.getBroadcast(context, notificationId, intent, FLAGS)
    }
}

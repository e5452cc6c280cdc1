package com.ixvevel.mobile.core.utils

import android.content.Context
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationManagerCompat
import com.ixvevel.mobile.R

object NotificationChannelUtils {
    /**
     * Creates the general channel and the chat channel; creating an existing channel changes
     * nothing.
     */
    @JvmStatic
    fun createAllNotificationChannel(context: Context) {
        val manager = NotificationManagerCompat.from(context)
        // These ids must stay fixed, since a changed id creates a new channel. Recreating an
        // existing channel cannot raise its importance.
        mapOf(
            R.string.odoo_notification_channel_id to R.string.notification_channel_name,
            R.string.chat_notification_channel_id to R.string.chat_notification_channel_name
        ).forEach { (id, name) ->
            manager.createNotificationChannel(
                NotificationChannelCompat.Builder(context.getString(id), NotificationManagerCompat.IMPORTANCE_HIGH)
                    .setName(context.getString(name))
                    .build()
            )
        }
    }

    /**
     * The channel of a push message: chat messages have their own, the others go to the general one.
     */
    @JvmStatic
    fun getChannelIdentifier(context: Context, messageData: Map<String, String>): String {
        // A message without a type goes to the general channel.
        val channel = if (messageData["type"] == "chat") R.string.chat_notification_channel_id
        else R.string.odoo_notification_channel_id
        return context.getString(channel)
    }
}

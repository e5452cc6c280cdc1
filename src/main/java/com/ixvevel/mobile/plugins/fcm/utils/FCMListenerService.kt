package com.ixvevel.mobile.plugins.fcm.utils

import android.app.NotificationManager
import android.util.Log

import androidx.core.app.NotificationManagerCompat
import androidx.preference.PreferenceManager

import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.ixvevel.mobile.R
import com.ixvevel.mobile.accounts.OdooAccountManager
import com.ixvevel.mobile.accounts.OdooUser
import com.ixvevel.mobile.core.utils.IntentUtils
import com.ixvevel.mobile.core.utils.NotificationChannelUtils
import com.ixvevel.mobile.core.utils.NotificationUtils
import com.ixvevel.mobile.plugins.fcm.FCMPlugin

/**
 * Receives FCM messages and token refreshes and turns messages into notifications for the matching
 * Odoo account.
 */
class FCMListenerService : FirebaseMessagingService() {

    companion object{
        private val TAG= FCMListenerService::class.java.simpleName
    }

    /**
     * Handles received Firebase Cloud Messages.
     * Only messages whose payload contains a notification are processed.
     * @param remoteMessage the received message
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        val messageData = remoteMessage.data
        val remoteMessageNotification = remoteMessage.notification

        // Data-only messages with no notification part are dropped.
        remoteMessageNotification ?: return

        // If the message is promotional, it will contain a link.
        if (messageData.containsKey("link")) {
            Log.d(TAG,"Processing promotional notification")
            processPromoNotification(message = remoteMessage)
        }
        // Otherwise, it will be related to an Odoo user.
        else {
            // Get the user according to the ocn_token received.
            val user = getOdooUser(messageData)

            // No account has this ocn_token, so accounts are re-sent to the server to stop further
            // unmatched deliveries.
            if (user == null) {
                Log.w(TAG,"Skipping notification : Received notification match no users")

                // We re-sync the accounts for FCM to be delivered in the future
                synchroniseOCNAccounts()

                return
            }

            // Start processing the message
            try {
                processNotification(user = user, messageData = messageData)

            } catch (exception: Exception) {
                Log.e(TAG,"Error when generate notification", exception)

            }
        }
    }

    /**
     * The message is prepended to the messages saved in the shared preferences
     * under the key [recentCacheUniqueKey].
     * @param messageBody the message can be empty
     * @param subject the subject can be empty
     * @param messageType the type of the message. If not equal to "chat" then the subject will be put in
     * front of the message body.
     * @param recentCacheUniqueKey the recentCacheUniqueKey is the key
     * @return the cached messages, newest first
     */
    private fun getRecentCacheMessage(
        messageBody: String,
        subject: String,
        messageType: String,
        recentCacheUniqueKey: String
    ): Array<String> {
        val context = this.applicationContext
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        // An unset key yields an empty cache, so the first message produces a single entry.
        val recentCacheMessage =
            sharedPreferences.getString(recentCacheUniqueKey, "")
        val subjectPrefix = (if (messageType == "chat") "" else subject + ": ")
        // Line breaks are removed because the cache uses "\n" as the separator between messages.
        val body = messageBody.replace("([\\r\\n])".toRegex(), "")

        // Append the new message
        val content = "$subjectPrefix $body\n$recentCacheMessage"
        sharedPreferences
            .edit()
            .putString(recentCacheUniqueKey, content)
            .apply()

        // Trimming drops the trailing newline left by the empty cache on the first message.
        return content.trim { it <= ' ' }.split("\n".toRegex()).toTypedArray()
    }

    /**
     * Replaces the older token with the new one on the matching accounts
     * and synchronises the accounts with the OCN server.
     * @param newToken the new token
     */
    override fun onNewToken(newToken: String) {
        // The sender id of the default Firebase app identifies the stored token
        val senderId =
            FirebaseApp.getInstance().options.gcmSenderId ?: return

        // The preference key of the token last stored for the senderId
        val senderTokenKey =
            FCMPlugin.getUniqueKeyForSenderId(senderId)

        val defaultSharedPreferences =
            PreferenceManager.getDefaultSharedPreferences(this.applicationContext)

        // Blank means no earlier token was recorded for this sender, so no account is updated.
        val previousToken = defaultSharedPreferences.getString(senderTokenKey, "")

        // If a token was stored for the senderId
        if (!previousToken.isNullOrBlank()) {

            val context = this.applicationContext

            val odooAccountManager = OdooAccountManager.create(context)

            odooAccountManager.userAccounts.forEach {

                // Only accounts that still hold the previous token are switched to the new one.
                if (it.fcm_token == previousToken) {

                    it.fcm_token = newToken
                    odooAccountManager.updateDetails(it)
                }
            }

        }

        // Stored even when no account matched, so the next refresh can find the accounts by this
        // token.
        defaultSharedPreferences.edit().putString(senderTokenKey, newToken).apply()

        synchroniseOCNAccounts()
    }

    /**
     * Send custom data to the server, listing all the users token which can receive a notification
     * from the server.
     */
    private fun synchroniseOCNAccounts() {
        NotificationUtils.synchroniseOCNAccounts(
            applicationContext,
            onSuccess = { Log.d(TAG,"Account synchronise with success on OCN server $it") },
            onError = { Log.e(TAG,"Failed to synchronise to OCN server", it) }
        )
    }

    /**
     * Finds the Odoo account matching the ocn_token of the message
     * @param messageData the data of the received message
     * @return the account match or null if not found
     */
    private fun getOdooUser(messageData: Map<String, String>): OdooUser? {
        val context = this.applicationContext
        val odooAccountManager = OdooAccountManager.create(context)
        // A missing or null ocn_token yields null, which the caller treats as no matching user.
        return if (messageData.containsKey(FCMPlugin.OCN_TOKEN)) {
            messageData[FCMPlugin.OCN_TOKEN]?.run(odooAccountManager::getAccountByOCNToken)
        } else {
            null
        }
    }

    /**
     * Process promotional notifications
     *
     * @param message the received message
     */
    private fun processPromoNotification(message: RemoteMessage) {
        val context = this.applicationContext
        val remoteMessageNotification = message.notification
        if(remoteMessageNotification == null){
            Log.e(TAG,"remoteMessageNotification is null")
            return
        }
        val body = remoteMessageNotification.body
        if(body == null){
            Log.e(TAG,"body notification is null")
            return
        }

        val subject = (remoteMessageNotification.title
            ?: getString(R.string.app_name))
        val messageData = message.data
        val intent = IntentUtils.getPromoIntent(context, messageData["link"])
        val channelId = NotificationChannelUtils.getChannelIdentifier(context, messageData)
        val notificationBuilder = NotificationUtils.getNotificationBuilder(context, body, subject, channelId)
        notificationBuilder.setContentIntent(IntentUtils.getContentPendingIntent(context, intent, 0))
        val notificationManager = context.getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // Fixed id 0 means each promotional notification replaces the previous one.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build())
    }

    private fun processNotification(user: OdooUser, messageData: Map<String, String>) {

        val subject = messageData["subject"] ?: ""

        val body = messageData["body"] ?: ""

        val resId = messageData["res_id"]

        // res_id and model identify the record; without either the notification is skipped.
        if(resId.isNullOrBlank()) {
            Log.e(TAG,"resId notification is null")
            return
        }

        val model = messageData["model"]

        if(model.isNullOrBlank()) {
            Log.e(TAG,"model notification is null")
            return
        }

        val authorName = messageData["author_name"] ?: ""

        val type = messageData["type"] ?: ""

        // Falls back to the account's own token to group notifications when the message carries
        // none.
        val uniqueOCNToken = messageData["ocn_token"] ?: user.ocn_token

        val notificationManagerCompat = NotificationManagerCompat.from(applicationContext)

        // Configure notification and stylized the message for inbox style

        val notificationUniqueKey =
            NotificationUtils.getNotificationUniqueKey(user, model, resId)

        // The author name serves as the per-line prefix, except for chat messages.
        val messages =
            getRecentCacheMessage(
                messageBody = body,
                subject = authorName,
                messageType = type,
                recentCacheUniqueKey = notificationUniqueKey
            )

        val number = messages.size

        // The count is passed both to pick the plural form and as the first format argument, with
        // the subject second.
        val contentTitle = resources.getQuantityString(
            R.plurals.numberNotification,
            number,
            messages.size,
            subject
        )

        val authorNameTitle = user.name

        val inboxStyle = NotificationUtils.getInboxStyle(
            title = authorNameTitle,
            subject = contentTitle,
            messages = messages
        )

        val channelId =
            NotificationChannelUtils.getChannelIdentifier(applicationContext, messageData)

        val notificationBuilder = NotificationUtils.getNotificationBuilder(
            context = applicationContext,
            body = contentTitle,
            subject = subject,
            channelId = channelId
        )

        notificationBuilder.setStyle(inboxStyle)
        // Notifications of one ocn_token are grouped, and each one acts as the group summary.
        notificationBuilder.setGroup(uniqueOCNToken)
        notificationBuilder.setGroupSummary(true)

        // Setup the action on click of the notification
        val notificationId = NotificationUtils.getNotificationId(
            odooUser = user,
            modelName = model,
            recordId = resId
        )

        val pendingIntent =
            IntentUtils.getRecordActionIntent(
                context = applicationContext,
                messageData = messageData,
                recentCacheUniqueKey = notificationUniqueKey
            )

        val contentPendingIntent =
            IntentUtils.getContentPendingIntent(applicationContext, pendingIntent, notificationId)

        notificationBuilder.setContentIntent(contentPendingIntent)

        // Setup the action on dismissal of the notification
        val deletePendingIntent =
            IntentUtils.getDeleteNotificationPendingIntent(
                context = applicationContext,
                recentCacheUniqueKey = notificationUniqueKey,
                notificationId = notificationId
            )

        notificationBuilder.setDeleteIntent(deletePendingIntent)

        notificationManagerCompat.notify(notificationId, notificationBuilder.build())
    }

}

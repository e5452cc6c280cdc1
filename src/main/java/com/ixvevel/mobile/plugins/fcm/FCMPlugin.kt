/*
 * Connects the web side to push messaging under the "fcm" name. getFCMKey builds or reuses a named
 * Firebase app for the sender id passed from the web. It then fetches that app's registration
 * token, stores it on the current user and saves preferences keyed by account and by sender id.
 * setOCNToken stores a token supplied by the web on the user. The companion's key builders define
 * the preference keys that FCMListenerService also reads; on Android 13 and above the notification
 * permission is requested at construction.
 */
package com.ixvevel.mobile.plugins.fcm

import android.Manifest
import android.content.Context
import android.os.Build
import android.util.Log

import androidx.preference.PreferenceManager

import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.messaging.FirebaseMessaging
import com.ixvevel.mobile.R
import com.ixvevel.mobile.accounts.OdooUser
import com.ixvevel.mobile.core.coupler.WebPlugin
import com.ixvevel.mobile.core.coupler.helper.WebPluginArgs
import com.ixvevel.mobile.core.coupler.helper.WebPluginCallback
import com.ixvevel.mobile.core.utils.NotificationChannelUtils
import com.ixvevel.mobile.exception.OCNParameterException

import org.json.JSONObject

class FCMPlugin(context: Context) : WebPlugin(context, "fcm") {

    companion object {

        private val TAG = FCMPlugin::class.java.canonicalName

        const val OCN_TOKEN = "ocn_token"

        const val FIREBASE_SENDER_ID_PREFIX = "firebase_sender_id_"

        /**
         * Key that stores which sender id this account used; for example, account "demo" gives
         * "demo_firebase_id".
         */
        fun getUniqueKeyForFCM(odooUser: OdooUser): String {

            return "${odooUser.accountName}_firebase_id"
        }

        /**
         * Key that stores the last token for a sender id; for example, sender "123" gives
         * "firebase_sender_id_123".
         */
        fun getUniqueKeyForSenderId(senderId: String): String {

            return "$FIREBASE_SENDER_ID_PREFIX$senderId"
        }
    }

    init {

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Post notifications has to be requested at runtime on Android 13 (API level 33) or higher.
            requirePermissions(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    fun setOCNToken(args: WebPluginArgs, callback: WebPluginCallback) {

        try {

            // Without the ocn_token key, execution falls through to the throw, and the catch
            // reports "No valid parameter found".
            if (args.containsKey(OCN_TOKEN)) {

                with(user) {

                    ocn_token = args.getString(OCN_TOKEN)

                    updateDetailsForUser(user)

                    callback.success(JSONObject())
                }

                return
            }

            throw OCNParameterException("No valid parameter found")

        }
        catch (exception: Exception) {

            // Any exception, including the missing-parameter one, is reported as a failure
            // carrying its message.
            callback.fail(exception.message)

        }
    }

    fun getFCMKey(args: WebPluginArgs, callback: WebPluginCallback) {

        try {

            // Notification channels are created on every call, before the token is requested.
            NotificationChannelUtils.createAllNotificationChannel(context)

            val prefs = PreferenceManager.getDefaultSharedPreferences(context)

            val data = JSONObject()

            val options =
                FirebaseOptions.Builder()
                    .setProjectId(context.getString(R.string.project_id))
                    .setApplicationId(context.getString(R.string.google_app_id))
                    .setApiKey(context.getString(R.string.google_api_key))
                    .setGcmSenderId(args.getString("project_id"))
                    .build()

            // One Firebase app per sender id: the name embeds the id, so a repeated call with the
            // same project_id reuses the instance, while a different id creates a separate app.
            val name = "OCN_FIREBASE_APP_${options.gcmSenderId}"

            val firebaseApp =
                try {

                    // getInstance throws IllegalStateException when no app has this name yet, and
                    // that case initializes one.
                    FirebaseApp.getInstance(name)

                } catch (exception: IllegalStateException) {

                    FirebaseApp.initializeApp(context, options, name)
                }

            val firebaseMessaging = firebaseApp.get(FirebaseMessaging::class.java)

            // The listener runs asynchronously after getFCMKey has returned, so the callback is
            // answered from inside it on both success and failure.
            firebaseMessaging.token.addOnCompleteListener { task ->

                if (!task.isSuccessful) {

                    Log.w(TAG, "Fetching FCM registration token failed", task.exception)

                    callback.fail("Fetching FCM registration token failed")

                    return@addOnCompleteListener
                }

                // Get new FCM registration token
                val token = task.result

                // Update the stored fcm_token if it changed
                if (token != user.fcm_token) {

                    // The old token is returned only when the token changed; when the previous
                    // token is null, put leaves fcm_token_old out of the result.
                    data.put("fcm_token_old", user.fcm_token)
                    user.fcm_token = token

                    updateDetailsForUser(user)
                }

                data.put("subscription_id", token)
                Log.i(aliasName(), token)

                data.put("device_name", "${Build.BRAND} ${Build.MODEL}")

                callback.success(data)

                // Written after success is sent: the account is mapped to this sender id, the
                // sender id is mapped to the token read later by onNewToken, and inbox_action is
                // stored as the account's discuss action id.
                prefs
                    .edit()
                    .putInt("${user.accountName}_discuss_action_id", args.getInt("inbox_action"))
                    .putString(getUniqueKeyForFCM(user), options.gcmSenderId)
                    .putString(getUniqueKeyForSenderId(options.gcmSenderId!!), token)
                    .apply()
            }
        }
        catch (exception: Exception) {

            // Only errors thrown while building the options, the Firebase app or the listener land
            // here; a failed token request is reported inside the listener.
            Log.e(TAG, exception.message, exception)

            callback.fail(exception.message)
        }
    }

}

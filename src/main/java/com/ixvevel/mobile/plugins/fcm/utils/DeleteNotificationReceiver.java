/*
 * Broadcast receiver that deletes one entry from the app's default shared preferences, using the
 * key passed in the intent's "message_cache_key" extra. The static helper does the same deletion
 * and can be called directly with any key.
 */
package com.ixvevel.mobile.plugins.fcm.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.preference.PreferenceManager;

public class DeleteNotificationReceiver extends BroadcastReceiver {
    private static final String TAG = DeleteNotificationReceiver.class.getCanonicalName();

    @Override
    public void onReceive(Context context, Intent intent) {
        String key = intent.getStringExtra("message_cache_key");
        removeRecentMessages(context, key);
    }

    public static void removeRecentMessages(Context context, String key) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // If the key is absent nothing is written and only a debug message is logged.
        if (preferences.contains(key)) {
            Log.v(TAG, String.format("Cleaning recent messages with key : %s", key));
            // apply() writes the removal in the background, so onReceive returns without waiting
            // for the disk write.
            preferences.edit().remove(key).apply();
        } else {
            Log.d(TAG, String.format("Cleaning recent messages failed (Key %s not exist !)", key));
        }
    }
}

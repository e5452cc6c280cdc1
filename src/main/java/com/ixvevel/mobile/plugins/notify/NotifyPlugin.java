/*
 * Exposes the page's "notify" calls as native feedback: a long toast, a one-shot vibration, a
 * snackbar over the web view, and a plain notification. Each method reads its fields from the
 * WebPluginArgs map and acts at once. Only showSnackBar answers the page, through its callback.
 */
package com.ixvevel.mobile.plugins.notify;

import android.app.NotificationManager;
import android.content.Context;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.google.android.material.snackbar.Snackbar;
import com.ixvevel.mobile.R;
import com.ixvevel.mobile.core.coupler.WebPlugin;
import com.ixvevel.mobile.core.coupler.helper.WebPluginArgs;
import com.ixvevel.mobile.core.coupler.helper.WebPluginCallback;
import com.ixvevel.mobile.core.utils.SnackbarManager;

public class NotifyPlugin extends WebPlugin {

    public NotifyPlugin(@NonNull Context context) {
        super(context, "notify");
    }

    public void showToast(WebPluginArgs data) {
        Toast.makeText(getContext(), data.getString("message"), Toast.LENGTH_LONG).show();
    }

    public void vibrate(WebPluginArgs data) {
        // The duration is taken as milliseconds; VibrationEffect.createOneShot rejects values that
        // are not positive.
        int time = data.getInt("duration");
        Vibrator vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(VibrationEffect.createOneShot(time, VibrationEffect.DEFAULT_AMPLITUDE));
    }

    /**
     * The label falls back to the platform "OK" string. A tap reports success(true); a dismissal
     * without a tap reports fail(true).
     */
    public void showSnackBar(WebPluginArgs data, WebPluginCallback callback) {
        String buttonText;
        if (data.containsKey("btn_text")) {
            buttonText = data.getString("btn_text");
        } else {
            // android.R.string.ok is the platform's own label, so it needs no string resource in
            // the app.
            buttonText = getContext().getString(android.R.string.ok);
        }
        SnackbarManager.make(getWebView(), data.getString("message"), Snackbar.LENGTH_LONG)
                .setAction(buttonText, (view) -> {
                    callback.success(true);
                })
                .setCallback(new Snackbar.Callback() {
                    @Override
                    public void onDismissed(Snackbar snackbar, int event) {
                        super.onDismissed(snackbar, event);

                        // A tap on the action dismisses with DISMISS_EVENT_ACTION after success
                        // was already sent, so this check keeps each snackbar to a single result.
                        if (event != DISMISS_EVENT_ACTION)
                            callback.fail(true);
                    }
                })
                .show();
    }

    public void showNotification(WebPluginArgs data) {
        // The notification posts to the same channel ID resource that FileManager uses for
        // download notifications.
        String notificationChannelId = getStringFromResource(R.string.odoo_notification_channel_id);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getContext(), notificationChannelId);
        builder.setContentTitle(data.getString("title"));
        builder.setContentText(data.getString("message"));
        builder.setSmallIcon(R.drawable.ic_odoo_o_white);

        NotificationManager mNotifyMgr = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed ID 123 means each new notification from this method replaces the one it posted
        // before.
        mNotifyMgr.notify(123, builder.build());
    }
}

package com.ixvevel.mobile.core.utils;

import android.content.Intent;

/**
 * An activity that starts activities for a plugin and hands their results to its listener.
 */
public interface ActivityResultIntentListener {
    /**
     * Results of activities opened through openActivityForResult go to this listener.
     */
    void setActivityResultListener(ActivityResultListener activityResultListener);

    void openActivityForResult(Intent intent, int code);
}

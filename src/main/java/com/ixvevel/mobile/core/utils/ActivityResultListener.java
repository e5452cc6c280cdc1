/*
 * Receives the result of an activity together with the request code it was started under.
 */
package com.ixvevel.mobile.core.utils;

import android.content.Intent;

public interface ActivityResultListener {
    void onGetActivityResult(int requestCode, int resultCode, Intent data);
}

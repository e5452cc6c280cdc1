/*
 * Exposes barcode scanning to the web view under the plugin name "barcode" and requests camera
 * permission when built. scanBarcode stores the caller's callback, registers this plugin as the
 * hosting activity's result listener and opens the scan screen. onGetActivityResult later reports
 * the scanned text or a failure through that stored callback. Only one callback is held, so a
 * second scan started before the first returns replaces the first one.
 */
package com.ixvevel.mobile.plugins.barcode;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.ixvevel.mobile.core.coupler.WebPlugin;
import com.ixvevel.mobile.core.coupler.helper.WebPluginArgs;
import com.ixvevel.mobile.core.coupler.helper.WebPluginCallback;
import com.ixvevel.mobile.core.utils.ActivityResultIntentListener;
import com.ixvevel.mobile.core.utils.ActivityResultListener;
import com.ixvevel.mobile.plugins.barcode.ui.BarcodeScanActivity;

public class BarcodeScanPlugin extends WebPlugin implements ActivityResultListener {

    private static final int REQUEST_BARCODE_SCAN = 1;

    private WebPluginCallback callback;

    public BarcodeScanPlugin(Context context) {
        super(context, "barcode");
        requirePermissions(Manifest.permission.CAMERA);
    }

    public void scanBarcode(WebPluginArgs args, WebPluginCallback callback) {
        this.callback = callback;
        ActivityResultIntentListener activity = (ActivityResultIntentListener) getWebView().getActivity();
        activity.setActivityResultListener(this);
        Intent scanBarcode = new Intent(getContext(), BarcodeScanActivity.class);
        activity.openActivityForResult(scanBarcode, REQUEST_BARCODE_SCAN);
    }

    @Override
    public void onGetActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other request code, or a result that is not OK, goes to fail(false).
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_BARCODE_SCAN) {
            String result = data.getStringExtra("key_content");
            callback.success(result);
        } else {
            callback.fail(false);
        }
    }
}

package com.ixvevel.mobile.core.utils;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;

/**
 * The device's file chooser for the page's file inputs.
 */
public class DeviceFileManager {
    /**
     * Must differ from the activity's other request codes, because handleResult matches on this
     * code alone.
     */
    public static final int REQUEST_FILE_CHOOSER = 1002;
    private ValueCallback<Uri[]> filePathCallback;

    /**
     * The chooser is started from the activity that openFileTypeChooser is given.
     */
    public DeviceFileManager(Activity activity) {
    }

    public void openFileTypeChooser(Activity activity, ValueCallback<Uri[]> filePathCallback) {
        // Only one callback is held. A second call before a result replaces the waiting one.
        this.filePathCallback = filePathCallback;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("*/*")
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        activity.startActivityForResult(Intent.createChooser(intent, null), REQUEST_FILE_CHOOSER);
    }

    /**
     * Hands the picked files to the page's callback, or null when the choice was cancelled.
     */
    public void handleResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_FILE_CHOOSER || filePathCallback == null) {
            return;
        }
        Uri[] files = null;
        if (resultCode == Activity.RESULT_OK && data != null) {
            ClipData clipData = data.getClipData();
            // Several picked files come as ClipData. A single file may come only through
            // getData().
            if (clipData != null) {
                files = new Uri[clipData.getItemCount()];
                for (int i = 0; i < files.length; i++) {
                    files[i] = clipData.getItemAt(i).getUri();
                }
            } else if (data.getData() != null) {
                files = new Uri[]{data.getData()};
            }
        }
        // Null on cancel or when no file came back. The page needs an answer before its chooser
        // can open again.
        filePathCallback.onReceiveValue(files);
        // Cleared so a repeated result cannot answer the same callback twice.
        filePathCallback = null;
    }
}

/*
 * Turns Base64 text into a Bitmap, giving null instead of throwing when the text or the image
 * cannot be read.
 */
package com.ixvevel.mobile.core.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

/**
 * Images that the server and the page send as Base64 text.
 */
public class BitmapUtils {
    /**
     * Decodes the whole image just to test it; text that OTextUtils.isNull rejects counts as no
     * image.
     */
    public static boolean hasBitmap(String base64) {
        return !OTextUtils.isNull(base64) && getBitmapImage(base64) != null;
    }

    public static Bitmap getBitmapImage(String base64) {
        try {
            byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}

/*
 * Sets an image resource or a text only when the view is of the matching widget type; any other
 * view, null included, is left unchanged.
 */
package com.ixvevel.mobile.core.utils;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class OControlUtils {
    public static void setImage(View view, int resId) {
        if (view instanceof ImageView) {
            ((ImageView) view).setImageResource(resId);
        }
    }

    public static void setText(View view, String text) {
        if (view instanceof TextView) {
            ((TextView) view).setText(text);
        }
    }
}
